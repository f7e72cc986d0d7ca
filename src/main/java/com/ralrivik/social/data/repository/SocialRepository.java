/*
 * Wraps Firestore reads and writes for likes, follows, blocks, the following list and user search,
 * and reports each asynchronous result through one of the callback interfaces declared at the
 * bottom. Like and follow toggles run a transaction that reads an edge document keyed by two ids
 * joined with an underscore. It then creates or deletes that document and moves the counter on the
 * post or target user by one. Follower and following counts are counted on the server from follow
 * edges, not read from those counters. Blocks are an array on the blocker's own user document, and
 * user mapping delegates to AuthRepository.
 */
package com.ralrivik.social.data.repository;

import com.ralrivik.social.data.model.Post;
import com.ralrivik.social.data.model.User;
import com.google.firebase.firestore.AggregateSource;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Follow graph, likes, and block list.
 *
 * Everything mutates through transactions/atomic field ops so two people
 * double-tapping at the same moment can't corrupt the counts.
 */
public class SocialRepository {

    /**
     * Every method sends its requests through this one Firestore handle, taken when the repository
     * is constructed.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    // =====================================================================
    // LIKES
    // =====================================================================

    /**
     * Toggle a like on a post. Returns the new liked state via callback.
     * Uses transactions so concurrent toggles can't drift likeCount.
     */
    public void toggleLike(Post post, String userId, BoolCallback cb) {
        // The like document id joins user and post, so user "u1" liking post "p9" gives "u1_p9". A
        // user therefore has at most one like per post, and the existence of that document is the
        // liked state.
        final DocumentReference postRef = db.collection("posts").document(post.id);
        final DocumentReference likeRef = db.collection("likes")
                .document(userId + "_" + post.id);
        // Carries the branch taken inside the transaction out to the success listener. Firestore
        // may rerun the transaction function on contention, and the value that remains comes from
        // the attempt that committed.
        final AtomicBoolean nowLiked = new AtomicBoolean(false);

        db.runTransaction(t -> {
            // Reading the like document through the transaction makes the following writes
            // conditional on it. If another toggle changes it first, the transaction reruns with a
            // fresh read instead of double-counting.
            DocumentSnapshot likeSnap = t.get(likeRef);
            if (likeSnap.exists()) {
                t.delete(likeRef);
                // increment is applied on the server. update fails when the post document does not
                // exist, which fails the whole transaction and reaches onError without writing the
                // like.
                t.update(postRef, "likeCount", FieldValue.increment(-1));
                nowLiked.set(false);
            } else {
                Map<String, Object> m = new HashMap<>();
                // Null ids are stored as empty strings in the fields, while the document id above
                // was built from the raw values.
                m.put("likerId", userId != null ? userId : "");
                m.put("postId", post.id != null ? post.id : "");
                m.put("createdAt", FieldValue.serverTimestamp());
                t.set(likeRef, m);
                t.update(postRef, "likeCount", FieldValue.increment(1));
                nowLiked.set(true);
            }
            // The transaction's own result is unused; the outcome travels in nowLiked.
            return null;
        }).addOnSuccessListener(v -> {
            // Update local copy so the UI doesn't wait on a re-fetch
            if (nowLiked.get()) {
                // The local model is edited only after the commit succeeds. On unlike the count is
                // floored at zero, so a stale local copy never shows a negative number.
                post.likedBy.add(userId);
                post.likeCount += 1;
            } else {
                post.likedBy.remove(userId);
                post.likeCount = Math.max(0, post.likeCount - 1);
            }
            cb.onResult(nowLiked.get());
        }).addOnFailureListener(e ->
                cb.onError("Couldn't update like: " + e.getMessage()));
    }

    // =====================================================================
    // FOLLOWS
    // =====================================================================

    public void toggleFollow(String followerId, String targetId, BoolCallback cb) {
        // Uses the same follower_target id scheme that isFollowing reads, so the two must stay in
        // step.
        final DocumentReference followRef = db.collection("follows")
                .document(followerId + "_" + targetId);
        final DocumentReference targetUserRef = db.collection("users").document(targetId);
        final AtomicBoolean nowFollowing = new AtomicBoolean(false);

        db.runTransaction(t -> {
            DocumentSnapshot doc = t.get(followRef);
            if (doc.exists()) {
                t.delete(followRef);
                // Only the target's followerCount is stored and adjusted; nothing on the
                // follower's document changes.
                t.update(targetUserRef, "followerCount", FieldValue.increment(-1));
                nowFollowing.set(false);
            } else {
                Map<String, Object> m = new HashMap<>();
                m.put("followerId", followerId != null ? followerId : "");
                m.put("targetId", targetId != null ? targetId : "");
                m.put("createdAt", FieldValue.serverTimestamp());
                t.set(followRef, m);
                t.update(targetUserRef, "followerCount", FieldValue.increment(1));
                nowFollowing.set(true);
            }
            return null;
        }).addOnSuccessListener(v -> cb.onResult(nowFollowing.get()))
          .addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    public void isFollowing(String followerId, String targetId, BoolCallback cb) {
        // A plain single read outside any transaction. It can disagree with a toggle that is still
        // in flight.
        db.collection("follows").document(followerId + "_" + targetId).get()
                .addOnSuccessListener(doc -> cb.onResult(doc.exists()))
                .addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    /** Real count of how many follow the user. */
    public void followerCount(String userId, CountCallback cb) {
        // Counts follow edges whose targetId matches, using a server-side aggregation. The stored
        // followerCount field is not consulted, and AggregateSource.SERVER needs a network round
        // trip.
        db.collection("follows")
                .whereEqualTo("targetId", userId)
                .count().get(AggregateSource.SERVER)
                .addOnSuccessListener(s -> cb.onResult(s.getCount()))
                .addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    /** Real count of how many the user follows. */
    public void followingCount(String userId, CountCallback cb) {
        // Mirror of followerCount, matching on followerId to count outgoing follows.
        db.collection("follows")
                .whereEqualTo("followerId", userId)
                .count().get(AggregateSource.SERVER)
                .addOnSuccessListener(s -> cb.onResult(s.getCount()))
                .addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    // =====================================================================
    // BLOCK
    // =====================================================================

    public void blockUser(String myUid, String targetId, BoolCallback cb) {
        // arrayUnion adds the id only if it is absent, so blocking twice leaves one entry. update
        // fails if the user document does not exist. A true result means blocked.
        db.collection("users").document(myUid)
                .update("blockedIds", FieldValue.arrayUnion(targetId))
                .addOnSuccessListener(v -> cb.onResult(true))
                .addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    public void unblockUser(String myUid, String targetId, BoolCallback cb) {
        // arrayRemove drops every occurrence of the id. A false result means no longer blocked.
        db.collection("users").document(myUid)
                .update("blockedIds", FieldValue.arrayRemove(targetId))
                .addOnSuccessListener(v -> cb.onResult(false))
                .addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    /** Reads the user's blocked ids from their user document. */
    public void getBlockedIds(String uid, BlockListCallback cb) {
        db.collection("users").document(uid).get()
                .addOnSuccessListener(doc -> {
                    List<String> out = new ArrayList<>();
                    // A missing or non-list field yields an empty list. Null elements are skipped
                    // and other elements are turned into strings with String.valueOf.
                    Object raw = doc.get("blockedIds");
                    if (raw instanceof List) {
                        for (Object o : (List<?>) raw) {
                            if (o != null) out.add(String.valueOf(o));
                        }
                    }
                    cb.onResult(out);
                })
                .addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    public void refreshBlockedIds(String uid, BlockListCallback cb) {
        // Performs the same read as getBlockedIds.
        getBlockedIds(uid, cb);
    }

    // =====================================================================
    // Convenience: get user doc as model (delegates to AuthRepository mapping)
    // =====================================================================

    public void getUser(String uid, AuthRepository.UserCallback cb) {
        // Builds a new AuthRepository for each lookup.
        new AuthRepository().getUserById(uid, cb);
    }

    // =====================================================================
    // FOLLOW LIST
    // =====================================================================

    /** Load the users this user is following. */
    public void listFollowing(String uid, UserListCallback cb) {
        // At most 200 follow edges are read, so longer following lists are cut off.
        db.collection("follows")
                .whereEqualTo("followerId", uid)
                .limit(200)
                .get()
                .addOnSuccessListener(snap -> {
                    List<User> out = new ArrayList<>();
                    // An empty result is reported straight away, because with no lookups the
                    // counter below would never reach zero.
                    if (snap == null || snap.isEmpty()) { cb.onResult(out); return; }
                    // A one-element array serves as a mutable counter the callbacks can share.
                    // Each edge decrements it exactly once, whether its targetId is missing, the
                    // lookup succeeds or the lookup fails. The last decrement delivers the list,
                    // ordered by completion rather than by query order, with failed lookups left
                    // out.
                    int[] pending = { snap.size() };
                    for (DocumentSnapshot d : snap.getDocuments()) {
                        String targetId = d.getString("targetId");
                        if (targetId == null) { if (--pending[0] == 0) cb.onResult(out); continue; }
                        new AuthRepository().getUserById(targetId, new AuthRepository.UserCallback() {
                            @Override public void onResult(User u) { out.add(u); if (--pending[0] == 0) cb.onResult(out); }
                            @Override public void onError(String m) { if (--pending[0] == 0) cb.onResult(out); }
                        });
                    }
                })
                .addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    /** Search users whose name or handle contains the query. */
    public void searchUsers(String query, UserListCallback cb) {
        // The query is trimmed and lowercased, so " Ann " becomes "ann". An empty or null query
        // keeps every user.
        String q = (query == null) ? "" : query.trim().toLowerCase();
        // Firestore doesn't allow OR across fields without separate queries; we fetch the users and filter
        // client-side.
        db.collection("users")
                .get()
                .addOnSuccessListener(snap -> {
                    List<User> out = new ArrayList<>();
                    if (snap != null) {
                        for (DocumentSnapshot d : snap.getDocuments()) {
                            // Each document is mapped before filtering, so matching uses the
                            // model's name and handle fields.
                            User u = AuthRepository.mapUser(d.getId(), d);
                            if (!q.isEmpty()) {
                                // Matching is a case-insensitive substring test: "ann" matches a
                                // name "Joanna" or a handle "ANNIE".
                                boolean nameMatch = u.name != null && u.name.toLowerCase().contains(q);
                                boolean handleMatch = u.handle != null && u.handle.toLowerCase().contains(q);
                                if (!nameMatch && !handleMatch) continue;
                            }
                            out.add(u);
                        }
                    }
                    cb.onResult(out);
                })
                .addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    // =====================================================================
    // Public mapping shim
    // =====================================================================

    /** Maps a user document to the User model via AuthRepository. */
    public static User mapUser(String uid, DocumentSnapshot doc) {
        // Static pass-through so callers can map user documents without referring to
        // AuthRepository.
        return AuthRepository.mapUser(uid, doc);
    }

    // =====================================================================
    // Callbacks
    // =====================================================================

    public interface BoolCallback  { void onResult(boolean value); void onError(String message); }
    public interface CountCallback { void onResult(long count);    void onError(String message); }
    public interface UserListCallback { void onResult(List<User> users); void onError(String message); }

    public interface BlockListCallback {
        void onResult(List<String> blockedIds);
        void onError(String message);
    }
}
