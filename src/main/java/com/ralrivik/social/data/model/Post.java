package com.ralrivik.social.data.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A user post.
 */
public class Post {
    public String id;
    public String authorId;
    public String authorName;
    public String text;
    public String imageUrl;        // nullable; null => no image
    public String imageLocal;      // cached on-device path
    public String fileUrl;         // download url for an attached file (nullable)
    public String fileLocal;       // cached on-device path
    public String fileName;        // original file name, e.g. "resume.pdf" (nullable)
    public long   fileSize;        // bytes
    public String mime;
    public String voiceUrl;        // download url for a voice note (nullable)
    public String voiceLocal;      // cached on-device audio path
    public long   durationSec;     // voice note length in seconds
    public long   likeCount;
    public long   commentCount;
    public long   createdAt;       // millis

    // ── Reactions / shares / live ─────────────────────────────────────────────
    // Viewer's own reaction (like | love | haha | wow | sad | angry | "").
    public String myReaction = "";
    // Reaction type -> count map.
    public final Map<String, Long> reactionCounts = new HashMap<>();
    // Share metadata (empty on regular posts).
    public String sharedPostId = "";
    public String sharedAuthorName = "";
    public String sharedText = "";
    public String sharedImageUrl = "";
    // Post type: "share" => repost, "live" => Live Streaming, otherwise a normal post.
    public String type = "";
    // Live Streaming: the linked stream id ("" for regular posts) and its status.
    public String streamId = "";
    public String streamStatus = "";
    // uids that liked this post.
    public final Set<String> likedBy = new HashSet<>();

    public boolean isLivePost()  { return "live".equals(type); }
    public boolean isSharePost() { return "share".equals(type); }

    public int  likeCountInt()    { return (int) likeCount; }

    public boolean hasImage() { return imageUrl != null && !imageUrl.isEmpty(); }
    public boolean hasFile()  { return fileUrl  != null && !fileUrl.isEmpty(); }
    public boolean hasVoice() { return voiceUrl != null && !voiceUrl.isEmpty(); }
    public String localImage(){ return imageLocal != null ? imageLocal : ""; }
    public String localFile() { return fileLocal  != null ? fileLocal  : ""; }
    public String localVoice(){ return voiceLocal != null ? voiceLocal : ""; }
}
