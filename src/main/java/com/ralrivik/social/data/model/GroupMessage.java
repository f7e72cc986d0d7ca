/*
 * An immutable group-chat message with optional image, file and voice attachments. Each attachment
 * can carry a remote URL, a local path, or both. map builds one from a Firestore document: missing
 * numbers become 0, and a missing sender id, sender name or text becomes an empty string.
 * Attachment fields can stay null. Each has* check treats an attachment as present when either its
 * URL or its local path is non-empty.
 */
package com.ralrivik.social.data.model;

import com.google.firebase.firestore.DocumentSnapshot;

/**
 * A single message inside a group chat, with optional image, file or voice attachment.
 */
public class GroupMessage {
    public final String id;
    public final String groupId;
    public final String senderId;
    public final String senderName;   // who sent it
    public final String text;         // message text (may be empty)
    public final String imageUrl;
    public final String imageLocal;
    public final String fileUrl;
    public final String fileLocal;
    public final String fileName;
    public final long   fileSize;     // bytes
    public final String mime;
    public final String voiceUrl;
    public final String voiceLocal;
    public final long   durationSec;  // voice note length in seconds
    public final long   createdAt;    // millis

    public GroupMessage(String id, String groupId, String senderId, String senderName,
                        String text, String imageUrl, String imageLocal,
                        String fileUrl, String fileLocal, String fileName, long fileSize, String mime,
                        String voiceUrl, String voiceLocal, long durationSec, long createdAt) {
        this.id = id;
        this.groupId = groupId;
        this.senderId = senderId;
        // A null sender name or text becomes an empty string, so the UI can use them without null
        // checks.
        this.senderName = senderName != null ? senderName : "";
        this.text = text != null ? text : "";
        this.imageUrl = imageUrl;
        this.imageLocal = imageLocal;
        this.fileUrl = fileUrl;
        this.fileLocal = fileLocal;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.mime = mime;
        this.voiceUrl = voiceUrl;
        this.voiceLocal = voiceLocal;
        this.durationSec = durationSec;
        this.createdAt = createdAt;
    }

    public boolean hasImage() {
        // && binds tighter than ||, so either a non-empty URL or a non-empty local path is enough.
        return imageUrl != null && !imageUrl.isEmpty() || imageLocal != null && !imageLocal.isEmpty();
    }

    public boolean hasFile() {
        return fileUrl != null && !fileUrl.isEmpty() || fileLocal != null && !fileLocal.isEmpty();
    }

    public boolean hasVoice() {
        return voiceUrl != null && !voiceUrl.isEmpty() || voiceLocal != null && !voiceLocal.isEmpty();
    }

    /**
     * Reads a string field and returns an empty string when it is missing or not a string.
     */
    private static String s(DocumentSnapshot d, String k) {
        String v = d.getString(k); return v == null ? "" : v;
    }

    public static GroupMessage map(String id, String groupId, DocumentSnapshot d) {
        long fileSize = 0L;
        Object fs = d.get("fileSize");
        // Accepting any Number covers values stored as whole or fractional numbers. Example:
        // 2048.0 becomes 2048. Any other type leaves the value at 0.
        if (fs instanceof Number) fileSize = ((Number) fs).longValue();
        long dur = 0L;
        Object du = d.get("durationSec");
        if (du instanceof Number) dur = ((Number) du).longValue();
        long createdAt = 0L;
        // A missing timestamp leaves createdAt at 0. Otherwise it is converted to epoch millis.
        if (d.getTimestamp("createdAt") != null) {
            createdAt = d.getTimestamp("createdAt").toDate().getTime();
        }
        // The sender and text fields go through s, so they are never null. Attachment fields come
        // straight from getString and can be null.
        return new GroupMessage(id, groupId,
                s(d, "senderId"), s(d, "senderName"), s(d, "text"),
                d.getString("imageUrl"), d.getString("imageLocal"),
                d.getString("fileUrl"), d.getString("fileLocal"),
                d.getString("fileName"), fileSize, d.getString("mime"),
                d.getString("voiceUrl"), d.getString("voiceLocal"), dur, createdAt);
    }
}
