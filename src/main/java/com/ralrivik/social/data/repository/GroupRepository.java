/*
 * Manages chat groups in the Firestore "groups" collection, with each group's messages in a
 * "messages" subcollection under its document. createGroup keys each new group by a random UUID,
 * which is also stored in the groupId field. It writes the document and then reads it back through
 * getGroup, so the caller receives a Group built by Group.mapGroup. Two snapshot listeners stream
 * the user's groups and a group's recent messages, and keep running until the returned
 * registrations are removed. The remaining methods issue single writes and report through
 * VoidCallback; each of them accepts a null callback and then reports nothing.
 */
package com.ralrivik.social.data.repository;

import com.ralrivik.social.data.model.Group;
import com.ralrivik.social.data.model.GroupMessage;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Reads/writes the {@code groups} Firestore collection. */
public class GroupRepository {

    public interface GroupListCallback { void onResult(List<Group> groups); void onError(String msg); }
    public interface GroupCallback { void onResult(Group group); void onError(String msg); }
    public interface MessagesCallback { void onResult(List<GroupMessage> msgs); void onError(String msg); }
    /**
     * Carries no data on success. sendMessage, addMember, removeMember and updateName check it for
     * null before every call.
     */
    public interface VoidCallback { void onDone(); void onError(String msg); }

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    public void createGroup(String name, String icon, List<String> otherMemberIds,
                            String creatorId, String creatorName, GroupCallback cb) {
        // A blank name is rejected, and the name is stored trimmed.
        if (name == null || name.trim().isEmpty()) { cb.onError("Give the group a name."); return; }
        // The set removes duplicates. Example: creator "a" with others ["a","b"] gives {a,b}, size
        // 2, which is rejected, because the creator listed again does not count twice.
        Set<String> members = new HashSet<>();
        members.add(creatorId);
        if (otherMemberIds != null) members.addAll(otherMemberIds);
        // At least the creator plus 2 other people.
        if (members.size() < 3) { cb.onError("Add at least 2 people to make a group."); return; }

        // The id is chosen on the client so that document(groupId).set() writes a known key that
        // matches the stored groupId field.
        String groupId = UUID.randomUUID().toString();
        Map<String, Object> m = new HashMap<>();
        m.put("groupId", groupId);
        m.put("groupName", name.trim());
        m.put("groupIconUrl", icon != null ? icon : "");
        // The set is copied into a list, so the input order of members is not kept.
        m.put("memberIds", new ArrayList<>(members));
        // The creator starts as the only admin.
        List<String> admins = new ArrayList<>();
        admins.add(creatorId);
        m.put("admins", admins);
        m.put("createdBy", creatorId);
        m.put("createdAt", FieldValue.serverTimestamp());

        // Reading back after the write gives the caller the group as stored. If that read fails,
        // cb gets an error even though the group was written.
        db.collection("groups").document(groupId).set(m)
                .addOnSuccessListener(v -> getGroup(groupId, cb))
                .addOnFailureListener(e -> cb.onError("Couldn't create the group: " + e.getMessage()));
    }

    /** One-time fetch of a group's current state. */
    public void getGroup(String groupId, GroupCallback cb) {
        db.collection("groups").document(groupId).get()
                .addOnSuccessListener(doc -> {
                    // A missing document is reported as an error rather than as a null group.
                    if (!doc.exists()) { cb.onError("That group no longer exists."); return; }
                    cb.onResult(Group.mapGroup(doc.getId(), doc));
                })
                .addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    /** Live listener for every group I'm a member of. */
    public ListenerRegistration listenMyGroups(String myUid, GroupListCallback listener) {
        // Matches every group whose memberIds array contains myUid. There is no ordering, so the
        // list comes back in the order Firestore returns it.
        return db.collection("groups")
                .whereArrayContains("memberIds", myUid)
                .addSnapshotListener((snap, e) -> {
                    if (e != null) { listener.onError(e.getMessage()); return; }
                    // A null snapshot with no error is skipped, and the listener is not called.
                    if (snap == null) return;
                    List<Group> out = new ArrayList<>();
                    for (DocumentSnapshot d : snap.getDocuments()) out.add(Group.mapGroup(d.getId(), d));
                    listener.onResult(out);
                });
    }

    /** Live listener for one group's messages (subcollection), oldest first. */
    public ListenerRegistration listenMessages(String groupId, MessagesCallback cb) {
        // Ascending order with limitToLast(500) delivers the newest 500 messages, oldest first.
        return db.collection("groups").document(groupId).collection("messages")
                .orderBy("createdAt", Query.Direction.ASCENDING)
                .limitToLast(500)
                .addSnapshotListener((snap, e) -> {
                    if (e != null) { cb.onError(e.getMessage()); return; }
                    if (snap == null) return;
                    List<GroupMessage> out = new ArrayList<>();
                    // groupId is passed so that each mapped message knows its group, since the
                    // subcollection documents are read without it.
                    for (DocumentSnapshot d : snap.getDocuments()) out.add(GroupMessage.map(d.getId(), groupId, d));
                    cb.onResult(out);
                });
    }

    public void sendMessage(String groupId, String senderId, String senderName,
                            String text, String imageUrl, String imageLocal,
                            String fileUrl, String fileLocal, String fileName,
                            long fileSize, String mime,
                            String voiceUrl, String voiceLocal, long durationSec,
                            VoidCallback cb) {
        // Sending needs non-blank text or at least one non-null image, file or voice URL. Text
        // stays optional when an attachment URL is given.
        if ((text == null || text.trim().isEmpty()) && imageUrl == null
                && fileUrl == null && voiceUrl == null) { if (cb != null) cb.onError("Nothing to send."); return; }
        Map<String, Object> m = new HashMap<>();
        m.put("senderId", senderId != null ? senderId : "");
        m.put("senderName", senderName != null ? senderName : "");
        // Text is trimmed before storing, so " hi " is saved as "hi".
        m.put("text", text != null ? text.trim() : "");
        m.put("imageUrl", imageUrl != null ? imageUrl : "");
        m.put("imageLocal", imageLocal != null ? imageLocal : "");
        m.put("fileUrl", fileUrl != null ? fileUrl : "");
        m.put("fileLocal", fileLocal != null ? fileLocal : "");
        m.put("fileName", fileName != null ? fileName : "");
        m.put("fileSize", fileSize);
        m.put("mime", mime != null ? mime : "");
        m.put("voiceUrl", voiceUrl != null ? voiceUrl : "");
        m.put("voiceLocal", voiceLocal != null ? voiceLocal : "");
        m.put("durationSec", durationSec);
        // The server time is what listenMessages sorts on.
        m.put("createdAt", FieldValue.serverTimestamp());

        db.collection("groups").document(groupId).collection("messages").add(m)
                .addOnSuccessListener(v -> { if (cb != null) cb.onDone(); })
                .addOnFailureListener(e -> { if (cb != null) cb.onError(e.getMessage()); });
    }

    public void addMember(String groupId, String uid, VoidCallback cb) {
        // arrayUnion adds uid only if it is not already present, so repeating the call leaves one
        // entry. The admins list is not changed.
        db.collection("groups").document(groupId)
                .update("memberIds", FieldValue.arrayUnion(uid))
                .addOnSuccessListener(v -> { if (cb != null) cb.onDone(); })
                .addOnFailureListener(e -> { if (cb != null) cb.onError(e.getMessage()); });
    }

    public void removeMember(String groupId, String uid, VoidCallback cb) {
        // A single update drops uid from both arrays together, so a removed member does not stay
        // an admin. A uid that is not present leaves the arrays unchanged.
        Map<String, Object> m = new HashMap<>();
        m.put("memberIds", FieldValue.arrayRemove(uid));
        m.put("admins", FieldValue.arrayRemove(uid));
        db.collection("groups").document(groupId).update(m)
                .addOnSuccessListener(v -> { if (cb != null) cb.onDone(); })
                .addOnFailureListener(e -> { if (cb != null) cb.onError(e.getMessage()); });
    }

    public void updateName(String groupId, String newName, VoidCallback cb) {
        // The new name is trimmed before it is written.
        db.collection("groups").document(groupId).update("groupName", newName.trim())
                .addOnSuccessListener(v -> { if (cb != null) cb.onDone(); })
                .addOnFailureListener(e -> { if (cb != null) cb.onError(e.getMessage()); });
    }
}
