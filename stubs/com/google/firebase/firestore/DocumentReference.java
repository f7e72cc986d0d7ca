// Part of the Cloud Firestore stand-in: one document's address, reads, writes and listener.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public String getPath() { return path; }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    /**
     * Always succeeds with whatever the store holds; the real get() can fail, for instance when
     * offline with nothing cached.
     */
    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.done(new DocumentSnapshot(this, db.read(path)));
    }

    /** Replaces the whole document. */
    public Task<Void> set(Map<String, Object> data) {
        // Only maps are taken and no SetOptions overload exists; the real set() also accepts plain
        // objects and merge options.
        return write(new FirebaseFirestore.Write(path, data, false));
    }

    /** Changes the given (dotted) fields; fails when the document doesn't exist. */
    public Task<Void> update(Map<String, Object> fields) {
        return write(new FirebaseFirestore.Write(path, fields, true));
    }

    public Task<Void> update(String field, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put(field, value);
        return update(m);
    }

    private Task<Void> write(FirebaseFirestore.Write w) {
        try {
            db.commit(Collections.singletonList(w));
            return FirebaseFirestore.done(null);
        } catch (FirebaseFirestoreException e) {
            return FirebaseFirestore.failed(e);
        }
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        DocumentReference ref = this;
        Query.Registration r = new Query.Registration(db) {
            private boolean delivered;
            private Map<String, Object> last;

            @Override void deliver() {
                if (removed) return;
                Map<String, Object> now = db.read(path);
                if (delivered && Query.sameData(last, now)) return;
                delivered = true;
                last = now;
                listener.onEvent(new DocumentSnapshot(ref, now), null);
            }
        };
        db.register(r);
        return r;
    }

    @Override public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override public int hashCode() { return path.hashCode(); }
}
