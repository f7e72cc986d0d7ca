/*
 * Reads and writes the Firestore "posts" collection and turns its documents into Post objects. The
 * feed and profile reads both pass through mapPosts and mapPost, then through markReactions, which
 * asks ReactionRepository to set each post's myReaction before the caller's FeedCallback receives
 * the list. The three publish methods each build a full field map, with empty strings and zeros
 * standing in for absent values, so the posts they write carry the same keys. Each stamps
 * createdAt with the server time and reports the new document id or an error through
 * PublishCallback. The only state is the Firestore handle and one ReactionRepository instance.
 */
package com.ralrivik.social.data.repository;

import com.ralrivik.social.data.model.Post;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Social posts/feed backed by Cloud Firestore. Reverse-chronological feed,
 * reactions, and publishing of regular, live and shared posts.
 */
public class FeedRepository {

    /**
     * For listenFeed, onResult can fire many times, once per snapshot, until the returned
     * registration is removed; for getPostsByUser it fires at most once.
     */
    public interface FeedCallback { void onResult(List<Post> posts); void onError(String message); }
    public interface PublishCallback { void onPublished(String postId); void onError(String message); }

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Used only by markReactions to look up the viewer's own reactions.
     */
    private final ReactionRepository reactions = new ReactionRepository();

    /**
     * Live feed, newest first, limited to 100 posts. Each delivered post is
     * marked with the viewer's own reaction (myReaction).
     */
    public ListenerRegistration listenFeed(String viewerUid, FeedCallback cb) {
        // Descending order on createdAt plus limit(100) keeps only the 100 newest posts, and the
        // listener runs again on every change within that window.
        return db.collection("posts").orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(100).addSnapshotListener((snap, e) -> {
                    // An error event reports the message and delivers no posts for that event.
                    if (e != null) { cb.onError("Couldn't load the feed: " + e.getMessage()); return; }
                    List<Post> posts = mapPosts(snap);
                    // The result reaches cb only after the reaction lookup finishes, not straight
                    // from the snapshot.
                    markReactions(posts, viewerUid, cb);
                });
    }

    /**
     * A single user's posts, newest first — for their profile page.
     */
    public void getPostsByUser(String userId, String viewerUid,
                               FeedCallback cb) {
        // Unlike listenFeed, this is a one-time get, so later posts by the user are not pushed. An
        // equality filter on authorId combined with ordering on createdAt normally needs a
        // composite Firestore index.
        db.collection("posts").whereEqualTo("authorId", userId)
                .orderBy("createdAt", Query.Direction.DESCENDING).limit(100).get()
                .addOnSuccessListener(snap -> markReactions(mapPosts(snap), viewerUid, cb))
                .addOnFailureListener(e -> cb.onError("Couldn't load posts: " + e.getMessage()));
    }

    /** Overlays the viewer's own reactions onto the posts; fails soft (no marks). */
    private void markReactions(List<Post> posts, String viewerUid, FeedCallback cb) {
        reactions.markReactions(posts, viewerUid, new ReactionRepository.MarkCallback() {
            @Override public void onResult(List<Post> marked) { cb.onResult(marked); }
            // A reaction lookup failure is turned into a normal result with the unmarked list.
            // Callers never see this error, and each post keeps the empty myReaction set in
            // mapPost.
            @Override public void onError(String message) { cb.onResult(posts); }
        });
    }

    /**
     * Publishes a post carrying text plus optional image, file and voice note.
     * Non-blank text is required.
     */
    public void publishPost(String text, String authorId, String authorName,
                            String imageUrl, String imageLocal,
                            String fileUrl, String fileLocal, String fileName,
                            long fileSize, String mime,
                            String voiceUrl, String voiceLocal, long durationSec,
                            PublishCallback cb) {
        // Null becomes "" and surrounding spaces are dropped, so text such as "   " ends up empty
        // and is rejected on the next line.
        text = (text == null) ? "" : text.trim();
        if (text.isEmpty()) { cb.onError("Write something first."); return; }
        // Every optional field is written, with null replaced by "", so the document matches the
        // key set written by the live and share publishers.
        Map<String, Object> m = new HashMap<>();
        m.put("authorId", authorId != null ? authorId : "");
        m.put("authorName", authorName != null ? authorName : "");
        m.put("text", text);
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
        // Counters start at zero and reactionCounts as an empty map, which mapPost reads back as
        // zero counts.
        m.put("likeCount", 0);
        m.put("commentCount", 0);
        m.put("reactionCounts", new HashMap<>());
        // The server fills in the time. Until the write is confirmed, local reads see a null
        // createdAt, which mapPost replaces with the current time.
        m.put("createdAt", FieldValue.serverTimestamp());
        // add() generates the document id that onPublished receives. This failure message leaves
        // out the exception text that the other two publishers include.
        db.collection("posts").add(m)
                .addOnSuccessListener(ref -> cb.onPublished(ref.getId()))
                .addOnFailureListener(e -> cb.onError("Couldn't post. Check your connection and try again."));
    }

    /** Publishes a "live now" feed post tied to {@code streamId} (type=live). */
    public void publishLivePost(String title, String authorId, String authorName,
                                String streamId, PublishCallback cb) {
        Map<String, Object> m = new HashMap<>();
        m.put("authorId", authorId != null ? authorId : "");
        m.put("authorName", authorName != null ? authorName : "");
        // Only a null title is replaced, so an empty title "" is stored as "".
        m.put("text", title != null ? title : "is live now!");
        m.put("type", "live");
        // streamId is stored as given, without a "" default. A null value comes back as "" through
        // mapPost.
        m.put("streamId", streamId);
        m.put("streamStatus", "live");
        // All other optional fields empty/zero.
        m.put("imageUrl", ""); m.put("imageLocal", "");
        m.put("fileUrl", ""); m.put("fileLocal", ""); m.put("fileName", ""); m.put("fileSize", 0);
        m.put("mime", ""); m.put("voiceUrl", ""); m.put("voiceLocal", ""); m.put("durationSec", 0);
        m.put("likeCount", 0); m.put("commentCount", 0); m.put("reactionCounts", new HashMap<>());
        m.put("createdAt", FieldValue.serverTimestamp());
        db.collection("posts").add(m)
                .addOnSuccessListener(ref -> cb.onPublished(ref.getId()))
                .addOnFailureListener(e -> cb.onError("Couldn't post the live stream: " + e.getMessage()));
    }

    /** Re-shares an existing post (type=share), snapshotting the original. */
    public void publishShare(Post original, String userId, String userName,
                             PublishCallback cb) {
        // Both the post and its id are needed, because the id may become sharedPostId.
        if (original == null || original.id == null) { cb.onError("This post can't be shared."); return; }
        // Snapshot the *original* author/text/image even when sharing a share,
        // and point sharedPostId at the root post.
        String sa = original.isSharePost() && !original.sharedAuthorName.isEmpty()
                ? original.sharedAuthorName : original.authorName;
        // Example: sharing share S of root post R copies S's sharedText, which is R's text. If
        // that is empty, it falls back to S's own text, which the share publisher writes as "".
        String st = original.isSharePost() && !original.sharedText.isEmpty()
                ? original.sharedText : original.text;
        // No emptiness fallback is needed here, since a share's own imageUrl is always written as
        // "".
        String si = original.isSharePost() ? original.sharedImageUrl : original.imageUrl;
        // Sharing a share points at the root R instead of at S, so chains of shares stay one level
        // deep.
        String rootId = original.isSharePost() && !original.sharedPostId.isEmpty()
                ? original.sharedPostId : original.id;

        Map<String, Object> m = new HashMap<>();
        m.put("authorId", userId != null ? userId : "");
        m.put("authorName", userName != null ? userName : "");
        // A share carries no text of its own. What it shows comes from the shared* fields.
        m.put("text", "");
        m.put("type", "share");
        m.put("sharedPostId", rootId != null ? rootId : "");
        m.put("sharedAuthorName", sa != null ? sa : "");
        m.put("sharedText", st != null ? st : "");
        m.put("sharedImageUrl", si != null ? si : "");
        // All other optional fields empty/zero.
        m.put("imageUrl", ""); m.put("imageLocal", ""); m.put("fileUrl", ""); m.put("fileLocal", "");
        m.put("fileName", ""); m.put("fileSize", 0); m.put("mime", "");
        m.put("voiceUrl", ""); m.put("voiceLocal", ""); m.put("durationSec", 0);
        m.put("likeCount", 0); m.put("commentCount", 0); m.put("reactionCounts", new HashMap<>());
        m.put("createdAt", FieldValue.serverTimestamp());
        db.collection("posts").add(m)
                .addOnSuccessListener(ref -> cb.onPublished(ref.getId()))
                .addOnFailureListener(e -> cb.onError("Couldn't share the post: " + e.getMessage()));
    }

    /**
     * A null snapshot yields an empty list; otherwise the query's order is kept.
     */
    private List<Post> mapPosts(QuerySnapshot snap) {
        List<Post> out = new ArrayList<>();
        if (snap == null) return out;
        for (DocumentSnapshot d : snap.getDocuments()) out.add(mapPost(d));
        return out;
    }

    /** Maps a post document to a {@link Post}; missing fields become empty/zero. */
    public static Post mapPost(DocumentSnapshot d) {
        // Every field goes through str or lng, so a missing or null field becomes "" or 0 instead
        // of null.
        Post p = new Post();
        p.id = d.getId();
        p.authorId = str(d, "authorId");
        p.authorName = str(d, "authorName");
        p.text = str(d, "text");
        p.imageUrl = str(d, "imageUrl");
        p.imageLocal = str(d, "imageLocal");
        p.fileUrl = str(d, "fileUrl");
        p.fileLocal = str(d, "fileLocal");
        p.fileName = str(d, "fileName");
        p.fileSize = lng(d, "fileSize");
        p.mime = str(d, "mime");
        p.voiceUrl = str(d, "voiceUrl");
        p.voiceLocal = str(d, "voiceLocal");
        p.durationSec = lng(d, "durationSec");
        p.likeCount = lng(d, "likeCount");
        p.commentCount = lng(d, "commentCount");
        // Cleared here and filled in later by markReactions for the viewing user.
        p.myReaction = "";
        // Keys are converted to strings, null keys are skipped, and non-numeric values count as 0.
        // For example, {"like": 3, "wow": "x"} gives like=3 and wow=0.
        Object rawCounts = d.get("reactionCounts");
        if (rawCounts instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) rawCounts).entrySet()) {
                if (e.getKey() == null) continue;
                long n = 0;
                Object v = e.getValue();
                if (v instanceof Number) n = ((Number) v).longValue();
                p.reactionCounts.put(String.valueOf(e.getKey()), n);
            }
        }
        p.type = str(d, "type");
        p.streamId = str(d, "streamId");
        p.streamStatus = str(d, "streamStatus");
        p.sharedPostId = str(d, "sharedPostId");
        p.sharedAuthorName = str(d, "sharedAuthorName");
        p.sharedText = str(d, "sharedText");
        p.sharedImageUrl = str(d, "sharedImageUrl");
        // A null timestamp, as with a not-yet-confirmed server timestamp, falls back to the
        // current time in milliseconds.
        Timestamp ts = d.getTimestamp("createdAt");
        Date date = (ts != null) ? ts.toDate() : null;
        p.createdAt = date != null ? date.getTime() : System.currentTimeMillis();
        return p;
    }

    /**
     * getString gives null for a missing field, and that null is turned into "".
     */
    private static String str(DocumentSnapshot d, String k) {
        String s = d.getString(k); return s != null ? s : "";
    }
    /**
     * getLong gives null for a missing field, and that null is turned into 0.
     */
    private static long lng(DocumentSnapshot d, String k) {
        Long l = d.getLong(k); return l != null ? l : 0;
    }
}
