// Part of the Cloud Firestore stand-in: writes committed together, all or none.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WriteBatch {

    private final FirebaseFirestore db;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore db) { this.db = db; }

    public WriteBatch set(DocumentReference ref, Map<String, Object> data) {
        writes.add(new FirebaseFirestore.Write(ref.getPath(), data, false));
        return this;
    }

    public WriteBatch update(DocumentReference ref, Map<String, Object> fields) {
        writes.add(new FirebaseFirestore.Write(ref.getPath(), fields, true));
        return this;
    }

    public WriteBatch update(DocumentReference ref, String field, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put(field, value);
        return update(ref, m);
    }

    /**
     * A batch may be committed again here, re-applying its writes; the real WriteBatch rejects any
     * use after commit().
     */
    public Task<Void> commit() {
        try {
            db.commit(writes);
            return FirebaseFirestore.done(null);
        } catch (FirebaseFirestoreException e) {
            return FirebaseFirestore.failed(e);
        }
    }
}
