// Part of the Cloud Firestore stand-in: a document's data as read at one moment (null data = missing).
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference ref;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    public boolean exists() { return data != null; }

    public String getId() { return ref.getId(); }

    public DocumentReference getReference() { return ref; }

    /** A copy of the fields, or null when the document doesn't exist. */
    public Map<String, Object> getData() { return data == null ? null : Values.copyMap(data); }

    /** The value at a (dotted) field path, or null. */
    public Object get(String field) {
        return data == null ? null : Values.getPath(data, field);
    }

    public String getString(String field) { return typed(field, String.class); }

    public Long getLong(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.longValue();
    }

    public Timestamp getTimestamp(String field) { return typed(field, Timestamp.class); }

    private <T> T typed(String field, Class<T> type) {
        Object v = get(field);
        if (v == null) return null;
        if (!type.isInstance(v)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(v);
    }
}
