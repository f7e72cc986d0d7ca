// Part of the Cloud Firestore stand-in: a query's results, with the changes since the previous snapshot.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuerySnapshot {

    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    /**
     * Documents are reached only through this list: unlike the real QuerySnapshot, this one does
     * not implement Iterable, so it cannot be used in a for-each loop.
     */
    public List<DocumentSnapshot> getDocuments() { return new ArrayList<>(documents); }

    public List<DocumentChange> getDocumentChanges() { return new ArrayList<>(changes); }

    public boolean isEmpty() { return documents.isEmpty(); }

    public int size() { return documents.size(); }

    /** REMOVED for documents that left, ADDED for new ones, MODIFIED for changed data. */
    static List<DocumentChange> changes(List<DocumentSnapshot> before, List<DocumentSnapshot> after) {
        Map<String, DocumentSnapshot> old = new HashMap<>();
        for (DocumentSnapshot d : before) old.put(d.getId(), d);
        Map<String, DocumentSnapshot> now = new HashMap<>();
        for (DocumentSnapshot d : after) now.put(d.getId(), d);
        List<DocumentChange> out = new ArrayList<>();
        for (DocumentSnapshot d : before) {
            if (!now.containsKey(d.getId())) out.add(new DocumentChange(DocumentChange.Type.REMOVED, d));
        }
        for (DocumentSnapshot d : after) {
            DocumentSnapshot prev = old.get(d.getId());
            if (prev == null) out.add(new DocumentChange(DocumentChange.Type.ADDED, d));
            else if (!prev.getData().equals(d.getData())) out.add(new DocumentChange(DocumentChange.Type.MODIFIED, d));
        }
        return out;
    }
}
