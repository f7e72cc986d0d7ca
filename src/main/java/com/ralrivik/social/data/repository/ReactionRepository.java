package com.ralrivik.social.data.repository;

import com.ralrivik.social.data.model.Post;
import com.ralrivik.social.data.model.Reaction;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Post reactions. One doc per reaction at {@code reactions/{likerId}_{postId}}, written in a
 * transaction. Older {@code likes/{likerId}_{postId}} docs are read as "like" and removed on the
 * next change.
 *
 * <p>Aggregates: {@code posts/{id}.reactionCounts.{type}} per type, plus {@code likeCount}
 * incremented on the first reaction and decremented when the reaction is removed.</p>
 */
public class ReactionRepository {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Set, switch, or toggle-off the caller's reaction on {@code post}. An invalid or empty
     * {@code wanted} removes any existing reaction.
     * Callback carries the resulting type ("" = none) so the UI confirms what actually happened.
     */
    public void setReaction(Post post, String userId, String wanted, ReactionCallback cb) {
        String target = Reaction.isValid(wanted) ? wanted : "";
        DocumentReference postRef = db.collection("posts").document(post.id);
        DocumentReference reactRef = db.collection("reactions").document(userId + "_" + post.id);
        // Legacy converge: older likes are stored as a likes/{uid}_{postId} doc instead.
        DocumentReference legacyRef = db.collection("likes").document(userId + "_" + post.id);

        AtomicReference<String> result = new AtomicReference<>("");
        Map<String, Long> typeDelta = new HashMap<>(); // per-type count deltas
        long[] totalDelta = {0};

        db.runTransaction(t -> {
            // The transaction body may run more than once; start each attempt clean.
            typeDelta.clear();
            totalDelta[0] = 0;

            DocumentSnapshot reactSnap = t.get(reactRef);
            DocumentSnapshot legacySnap = t.get(legacyRef);

            String oldType = reactSnap.exists() ? str(reactSnap.getString("reaction")) : "";
            boolean hadReaction = !oldType.isEmpty() || legacySnap.exists();
            if (oldType.isEmpty() && legacySnap.exists()) oldType = "like"; // legacy = like

            if (!target.isEmpty() && hadReaction && target.equals(oldType)) {
                // Tapping the same reaction again = remove.
                if (reactSnap.exists()) t.delete(reactRef);
                if (legacySnap.exists()) t.delete(legacyRef);
                bump(typeDelta, oldType, -1);
                totalDelta[0] = -1;
                result.set("");
            } else if (!target.isEmpty()) {
                Map<String, Object> m = new HashMap<>();
                m.put("likerId", userId != null ? userId : "");
                m.put("postId", post.id != null ? post.id : "");
                m.put("reaction", target);
                m.put("createdAt", FieldValue.serverTimestamp());
                t.set(reactRef, m);
                if (legacySnap.exists()) t.delete(legacyRef); // converge the legacy doc away
                if (hadReaction && !oldType.isEmpty() && !oldType.equals(target)) bump(typeDelta, oldType, -1);
                bump(typeDelta, target, 1);
                if (!hadReaction) totalDelta[0] = 1;
                result.set(target);
            } else {
                // "" = remove with no type selection (same as toggle-off).
                if (reactSnap.exists()) t.delete(reactRef);
                if (legacySnap.exists()) t.delete(legacyRef);
                if (hadReaction) {
                    bump(typeDelta, oldType, -1);
                    totalDelta[0] = -1;
                }
                result.set("");
            }

            // Apply the count deltas to the post.
            for (Map.Entry<String, Long> e : typeDelta.entrySet()) {
                t.update(postRef, "reactionCounts." + e.getKey(), FieldValue.increment(e.getValue()));
            }
            if (totalDelta[0] != 0) {
                t.update(postRef, "likeCount", FieldValue.increment(totalDelta[0]));
            }
            return null;
        }).addOnSuccessListener(v -> {
            String r = result.get();
            post.myReaction = r;
            // Mirror onto the in-memory post so tray badges update without a refetch.
            for (Map.Entry<String, Long> e : typeDelta.entrySet()) {
                long cur = 0L;
                Long prev = post.reactionCounts.get(e.getKey());
                if (prev != null) cur = prev;
                post.reactionCounts.put(e.getKey(), Math.max(0L, cur + e.getValue()));
            }
            post.likeCount = Math.max(0L, post.likeCount + totalDelta[0]);
            if (r.isEmpty()) post.likedBy.remove(userId);
            else post.likedBy.add(userId);
            cb.onResult(r);
        }).addOnFailureListener(e -> cb.onError("Couldn't update reaction: " + e.getMessage()));
    }

    /** Resolve which posts the viewer has reacted to → populate myReaction on a feed batch. */
    public void markReactions(List<Post> posts, String viewerUid, MarkCallback cb) {
        if (viewerUid == null || viewerUid.isEmpty()) { cb.onResult(posts); return; }
        db.collection("reactions").whereEqualTo("likerId", viewerUid).get()
                .addOnSuccessListener(snap -> {
                    Map<String, String> mine = new HashMap<>();
                    for (DocumentSnapshot d : snap.getDocuments()) {
                        String pid = d.getString("postId");
                        String type = str(d.getString("reaction"));
                        if (pid != null && Reaction.isValid(type)) mine.put(pid, type);
                    }
                    // Legacy likes converge as type "like" until the user touches them.
                    db.collection("likes").whereEqualTo("likerId", viewerUid).get()
                            .addOnSuccessListener(legacy -> {
                                Set<String> liked = new HashSet<>();
                                for (DocumentSnapshot d : legacy.getDocuments()) {
                                    String pid = d.getString("postId");
                                    if (pid != null) liked.add(pid);
                                }
                                for (Post p : posts) {
                                    String r = mine.get(p.id);
                                    if (r != null) { p.myReaction = r; p.likedBy.add(viewerUid); }
                                    else if (liked.contains(p.id)) { p.myReaction = "like"; p.likedBy.add(viewerUid); }
                                    else { p.myReaction = ""; p.likedBy.remove(viewerUid); }
                                }
                                cb.onResult(posts);
                            })
                            .addOnFailureListener(e -> { applyReactionsOnly(posts, viewerUid, mine); cb.onResult(posts); });
                })
                .addOnFailureListener(e -> cb.onResult(posts));
    }

    private static void applyReactionsOnly(List<Post> posts, String viewerUid, Map<String, String> mine) {
        for (Post p : posts) {
            String r = mine.get(p.id);
            if (r != null) { p.myReaction = r; p.likedBy.add(viewerUid); }
            else { p.myReaction = ""; p.likedBy.remove(viewerUid); }
        }
    }

    private static void bump(Map<String, Long> map, String key, long delta) {
        Long cur = map.get(key);
        map.put(key, (cur != null ? cur : 0L) + delta);
    }

    private static String str(String s) { return s != null ? s : ""; }

    public interface ReactionCallback { void onResult(String reaction); void onError(String message); }
    public interface MarkCallback { void onResult(List<Post> posts); void onError(String message); }
}
