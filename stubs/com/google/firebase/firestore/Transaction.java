// Part of the Cloud Firestore stand-in: reads now, writes buffered and committed together by runTransaction.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Transaction {

    public interface Function<T> {
        T apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore db;
    final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    Transaction(FirebaseFirestore db) { this.db = db; }

    /**
     * Reads after buffered writes are allowed here; the real Transaction rejects any read made
     * after a write.
     */
    public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException {
        return new DocumentSnapshot(ref, db.read(ref.getPath()));
    }

    public Transaction set(DocumentReference ref, Map<String, Object> data) {
        writes.add(new FirebaseFirestore.Write(ref.getPath(), data, false));
        return this;
    }

    public Transaction update(DocumentReference ref, String field, Object value) {
        Map<String, Object> m = new HashMap<>();
        m.put(field, value);
        writes.add(new FirebaseFirestore.Write(ref.getPath(), m, true));
        return this;
    }

    public Transaction delete(DocumentReference ref) {
        writes.add(new FirebaseFirestore.Write(ref.getPath(), null, false));
        return this;
    }
}
