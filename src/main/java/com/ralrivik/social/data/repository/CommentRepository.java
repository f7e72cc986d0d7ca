/*
 * Reads and writes comments stored under posts/{postId}/comments. listenComments streams the
 * newest 200 comments in ascending createdAt order, mapped by mapComments. addComment writes a new
 * comment and increments the post's commentCount in one transaction, so the count and the
 * subcollection change together or not at all.
 */
package com.ralrivik.social.data.repository;

import com.ralrivik.social.data.model.Comment;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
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

/** Reads/writes comments under /posts/{postId}/comments, keeping the post's commentCount in sync. */
public class CommentRepository {

    public interface CommentCallback {
        void onResult(List<Comment> comments);
        void onError(String message);
    }

    public interface PublishCallback {
        void onPublished(String commentId);
        void onError(String message);
    }

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /** Live listener on a post's comments, oldest → newest. */
    public ListenerRegistration listenComments(String postId, CommentCallback cb) {
        // limitToLast needs the orderBy before it. With ascending order it keeps the 200 newest
        // comments but still delivers them oldest first.
        return db.collection("posts").document(postId).collection("comments")
                .orderBy("createdAt", Query.Direction.ASCENDING).limitToLast(200)
                .addSnapshotListener((snap, e) -> {
                    // On error only onError runs. Otherwise a null snapshot yields an empty list
                    // through mapComments.
                    if (e != null) { cb.onError("Couldn't load comments: " + e.getMessage()); return; }
                    cb.onResult(mapComments(snap));
                });
    }

    /** Adds a comment and atomically increments the post's commentCount. */
    public void addComment(String postId, String authorId, String authorName, String text, PublishCallback cb) {
        // Blank or whitespace-only text is rejected before any write. Other text is stored
        // trimmed, so '  nice  ' becomes 'nice'.
        if (text == null || text.trim().isEmpty()) { cb.onError("Write a comment first."); return; }

        DocumentReference postRef = db.collection("posts").document(postId);
        // The comment id is generated on the client before the transaction, so the same id can be
        // returned through onPublished.
        DocumentReference commentRef = postRef.collection("comments").document();

        db.runTransaction(t -> {
            Map<String, Object> m = new HashMap<>();
            m.put("postId", postId != null ? postId : "");
            m.put("authorId", authorId != null ? authorId : "");
            m.put("authorName", authorName != null ? authorName : "");
            m.put("text", text.trim());
            m.put("createdAt", FieldValue.serverTimestamp());
            t.set(commentRef, m);
            // update fails when the post doc does not exist, and the whole transaction fails with
            // it, so the comment is not written either.
            t.update(postRef, "commentCount", FieldValue.increment(1));
            return null;
        }).addOnSuccessListener(v -> cb.onPublished(commentRef.getId()))
          .addOnFailureListener(e -> cb.onError("Couldn't post the comment: " + e.getMessage()));
    }

    private static List<Comment> mapComments(QuerySnapshot snap) {
        List<Comment> out = new ArrayList<>();
        if (snap == null) return out;
        for (DocumentSnapshot d : snap.getDocuments()) {
            Comment c = new Comment();
            c.id = d.getId();
            c.postId = str(d, "postId");
            c.authorId = str(d, "authorId");
            c.authorName = str(d, "authorName");
            c.text = str(d, "text");
            Timestamp ts = d.getTimestamp("createdAt");
            Date date = ts != null ? ts.toDate() : null;
            // A locally written comment whose server timestamp hasn't resolved yet reads createdAt
            // as null, so it takes the current device time instead.
            c.createdAt = date != null ? date.getTime() : System.currentTimeMillis();
            out.add(c);
        }
        return out;
    }

    private static String str(DocumentSnapshot d, String key) {
        String s = d.getString(key);
        return s != null ? s : "";
    }
}
