/*
 * Signals voice and video calls through Firestore documents under calls/{callId}. A one-to-one
 * call is written as 'ringing' after a block check, and the callee's listenIncoming surfaces it.
 * Both ends then watch listenStatus while setStatus moves the call on. A group call keeps
 * participantIds and inviteIds arrays on the same document: invitees find it through
 * listenGroupInvites, join and leave edit participantIds, and listenGroupCall and the count
 * methods read them. Each call gets a random UUID, used as both its document id and its callId
 * field, and a meeting room URL made by appending that id to a fixed prefix.
 */
package com.ralrivik.social.data.repository;

import com.ralrivik.social.data.model.User;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Firestore-backed call signaling + status. Calls create {@code /calls} docs; status updates
 * let the caller see accept/decline and let both ends end the call.
 */
public class CallRepository {

    /**
     * These values are stored in the type field as given, and no method here checks the field
     * against these constants.
     */
    public static final String TYPE_VOICE = "voice";
    public static final String TYPE_VIDEO = "video";

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * onCreated fires only after the call document has been written.
     */
    public interface StartCallCallback {
        void onCreated(String callId, String roomUrl);
        void onError(String message);
    }

    /**
     * Missing string fields arrive as empty strings, never as null.
     */
    public interface IncomingCallListener {
        void onIncoming(String callId, String callerId, String callerName, String roomUrl, String type);
    }

    public interface GroupInviteListener {
        void onInvite(String callId, String callerName, String groupId, String groupName, String roomUrl, String type);
    }

    public interface GroupCallListener {
        /** An active group call exists. participantCount = people currently on it (incl. caller). */
        void onActive(String callId, String roomUrl, String type, int participantCount);
        /** No active group call right now. */
        void onNone();
    }

    /**
     * onError carries the listener exception's message. A deleted doc or a missing status field
     * produces no callback at all.
     */
    public interface StatusListener {
        void onStatus(String status);
        void onError(String error);
    }

    /**
     * Starts a one-to-one call. Enforces blocking: the call is refused if EITHER side has
     * blocked the other.
     */
    public void startCall(User caller, String calleeId, String type, StartCallCallback cb) {
        // The callee's profile is read first because their blockedIds list lives there. A missing
        // profile or a failed read ends in onError, and no call doc is written.
        db.collection("users").document(calleeId).get()
                .addOnSuccessListener(calleeDoc -> {
                    if (!calleeDoc.exists()) { cb.onError("That user no longer exists."); return; }
                    // blockedBy checks the callee's list for the caller, and caller.hasBlocked
                    // covers the other direction. Both cases give the bare message 'unavailable',
                    // which does not reveal which side blocked.
                    if (blockedBy(calleeDoc, caller.id) || caller.hasBlocked(calleeId)) {
                        cb.onError("unavailable");
                        return;
                    }
                    // The same UUID serves as the document id and the callId field, so listeners
                    // that only read fields still know which doc to update.
                    String callId = UUID.randomUUID().toString();
                    String roomUrl = "https://meet.jit.si/RalriVik-" + callId;
                    Map<String, Object> m = new HashMap<>();
                    m.put("callId", callId);
                    m.put("callerId", caller.id != null ? caller.id : "");
                    m.put("callerName", caller.name != null ? caller.name : "");
                    m.put("calleeId", calleeId != null ? calleeId : "");
                    m.put("roomUrl", roomUrl);
                    m.put("type", type != null ? type : "");
                    // listenIncoming queries for 'ringing', so a later setStatus to any other
                    // value drops the call from that query.
                    m.put("status", "ringing");
                    m.put("createdAt", FieldValue.serverTimestamp());
                    db.collection("calls").document(callId).set(m)
                            .addOnSuccessListener(v -> cb.onCreated(callId, roomUrl))
                            .addOnFailureListener(e -> cb.onError("Couldn't start the call: " + e.getMessage()));
                })
                .addOnFailureListener(e -> cb.onError("Couldn't start the call."));
    }

    /**
     * Returns true when uid appears in the doc's blockedIds, comparing each element as text
     * through String.valueOf. For example, blockedIds ['u1', 'u2'] with uid 'u2' gives true, and a
     * missing or non-list field means not blocked.
     */
    private boolean blockedBy(DocumentSnapshot doc, String uid) {
        Object raw = doc.get("blockedIds");
        if (raw instanceof List) {
            for (Object o : (List<?>) raw) if (uid.equals(String.valueOf(o))) return true;
        }
        return false;
    }

    /**
     * Listens for incoming calls addressed to {@code myUid} that are still ringing.
     * Only NEW ringing calls are surfaced, each call id once.
     */
    public ListenerRegistration listenIncoming(String myUid, IncomingCallListener listener) {
        // seen belongs to this registration only. A call that stops ringing and later rings again
        // with the same callId is not reported a second time, while a new registration starts with
        // an empty set.
        Set<String> seen = new HashSet<>();
        return db.collection("calls")
                .whereEqualTo("calleeId", myUid)
                .whereEqualTo("status", "ringing")
                .addSnapshotListener((snap, e) -> {
                    if (e != null || snap == null) return;
                    for (DocumentChange dc : snap.getDocumentChanges()) {
                        // Only ADDED changes count, so edits to a call already in the results, and
                        // its removal, are ignored.
                        if (dc.getType() != DocumentChange.Type.ADDED) continue;
                        DocumentSnapshot d = dc.getDocument();
                        String callId = d.getString("callId");
                        if (callId == null || !seen.add(callId)) continue;
                        String callerId = d.getString("callerId");
                        if (myUid.equals(callerId)) continue; // never "ring" yourself
                        listener.onIncoming(callId, callerId != null ? callerId : "",
                                str(d, "callerName"), str(d, "roomUrl"), str(d, "type"));
                    }
                });
    }

    /** Updates a call's status. */
    public void setStatus(String callId, String status) {
        // Uses update, so a missing call doc makes the write fail. The returned task is not
        // observed.
        Map<String, Object> m = new HashMap<>();
        m.put("status", status != null ? status : "");
        db.collection("calls").document(callId).update(m);
    }

    /**
     * Starts a group call for a room. The other members get an invite (inviteIds);
     * the caller is the first participant.
     */
    public void startGroupCall(User caller, String groupId, String groupName,
                               List<String> memberIds, String type, StartCallCallback cb) {
        // There is no block check or callee read here, so the doc is written straight away.
        String callId = UUID.randomUUID().toString();
        String roomUrl = "https://meet.jit.si/RalriVik-" + callId;
        Map<String, Object> m = new HashMap<>();
        m.put("callId", callId);
        m.put("callerId", caller.id != null ? caller.id : "");
        m.put("callerName", caller.name != null ? caller.name : "");
        m.put("groupId", groupId != null ? groupId : "");
        m.put("groupName", groupName != null ? groupName : "");
        m.put("isGroupCall", true);
        m.put("roomUrl", roomUrl);
        m.put("type", type != null ? type : "");
        m.put("status", "ringing");
        List<String> participants = new ArrayList<>();
        // caller.id must be non-null, because the invite filter below calls equals on it.
        participants.add(caller.id); // you're in the call
        m.put("participantIds", participants);
        // Everyone else in the room gets an invite.
        List<String> invites = new ArrayList<>();
        // For example, memberIds [A, B, C] with caller A gives participantIds [A] and inviteIds
        // [B, C]. A null memberIds list gives no invites.
        if (memberIds != null) for (String id : memberIds) if (!caller.id.equals(id)) invites.add(id);
        m.put("inviteIds", invites);
        m.put("createdAt", FieldValue.serverTimestamp());
        db.collection("calls").document(callId).set(m)
                .addOnSuccessListener(v -> cb.onCreated(callId, roomUrl))
                .addOnFailureListener(e -> cb.onError("Couldn't start the group call: " + e.getMessage()));
    }

    /** Listens for the ACTIVE group call in a room (ringing or accepted), if any. */
    public ListenerRegistration listenGroupCall(String groupId, GroupCallListener listener) {
        // Both 'ringing' and 'accepted' count as active. Any other status drops the doc from the
        // results, and onNone fires once no matching doc remains.
        return db.collection("calls")
                .whereEqualTo("groupId", groupId)
                .whereIn("status", Arrays.asList("ringing", "accepted"))
                .addSnapshotListener((snap, e) -> {
                    if (e != null || snap == null) return;
                    if (snap.isEmpty()) { listener.onNone(); return; }
                    // When several docs match, only the first one in the snapshot is reported.
                    DocumentSnapshot d = snap.getDocuments().get(0);
                    String callId = d.getString("callId");
                    // A doc with no callId field is treated as if there were no call.
                    if (callId == null) { listener.onNone(); return; }
                    listener.onActive(callId, str(d, "roomUrl"), str(d, "type"), countOf(d, "participantIds"));
                });
    }

    /** Listens for group-call invites addressed to me that are still ringing. */
    public ListenerRegistration listenGroupInvites(String myUid, GroupInviteListener listener) {
        Set<String> seen = new HashSet<>();
        // The query matches only while the call is ringing and myUid is still in inviteIds, so
        // clearGroupInvite or a status change removes the call from the results.
        return db.collection("calls")
                .whereEqualTo("status", "ringing")
                .whereArrayContains("inviteIds", myUid)
                .addSnapshotListener((snap, e) -> {
                    if (e != null || snap == null) return;
                    for (DocumentChange dc : snap.getDocumentChanges()) {
                        if (dc.getType() != DocumentChange.Type.ADDED) continue;
                        DocumentSnapshot d = dc.getDocument();
                        String callId = d.getString("callId");
                        if (callId == null || !seen.add(callId)) continue;
                        // The caller is skipped even if their own id is in inviteIds.
                        if (myUid.equals(d.getString("callerId"))) continue;
                        listener.onInvite(callId, str(d, "callerName"), str(d, "groupId"),
                                str(d, "groupName"), str(d, "roomUrl"), str(d, "type"));
                    }
                });
    }

    /** Adds me to the call's participants (I joined). */
    public void joinGroupCall(String callId, String uid) {
        // arrayUnion adds uid only if it is absent, so repeated joins don't inflate the count, and
        // the server merges joins from different members.
        db.collection("calls").document(callId).update("participantIds", FieldValue.arrayUnion(uid));
    }

    /** Removes me from the call's participants (I left). */
    public void leaveGroupCall(String callId, String uid) {
        // arrayRemove deletes every copy of uid and has no effect if uid is absent.
        db.collection("calls").document(callId).update("participantIds", FieldValue.arrayRemove(uid));
    }

    /** Clears my pending invite so I don't keep seeing it. */
    public void clearGroupInvite(String callId, String uid) {
        db.collection("calls").document(callId).update("inviteIds", FieldValue.arrayRemove(uid));
    }

    /** One-shot participant count for a call (0 if it no longer exists). */
    public void getParticipantCount(String callId, CountListener listener) {
        db.collection("calls").document(callId).get()
                .addOnSuccessListener(d -> { if (d != null && d.exists()) listener.onCount(countOf(d, "participantIds")); else listener.onCount(0); })
                .addOnFailureListener(e -> listener.onCount(0));
    }

    /** Live participant count for a call. */
    public ListenerRegistration listenParticipantCount(String callId, CountListener listener) {
        return db.collection("calls").document(callId).addSnapshotListener((snap, e) -> {
            // Errors and a deleted doc produce no callback, so the last count delivered stays
            // current for the caller.
            if (e != null || snap == null || !snap.exists()) return;
            listener.onCount(countOf(snap, "participantIds"));
        });
    }

    private static int countOf(DocumentSnapshot d, String key) {
        Object raw = d.get(key);
        // A missing or non-list field counts as 0.
        return raw instanceof List ? ((List<?>) raw).size() : 0;
    }

    public interface CountListener { void onCount(int count); }

    /** Listens to a call doc so we can react to accept / decline / end. */
    public ListenerRegistration listenStatus(String callId, StatusListener listener) {
        return db.collection("calls").document(callId).addSnapshotListener((snap, e) -> {
            // Errors are forwarded before the snapshot is examined. A deleted doc or a missing
            // status field is ignored without a callback.
            if (e != null) { listener.onError(e.getMessage()); return; }
            if (snap == null || !snap.exists()) return;
            String status = snap.getString("status");
            if (status != null) listener.onStatus(status);
        });
    }

    /**
     * Turns an absent field into '' so that callback arguments are never null.
     */
    private static String str(DocumentSnapshot d, String key) {
        String s = d.getString(key);
        return s != null ? s : "";
    }
}
