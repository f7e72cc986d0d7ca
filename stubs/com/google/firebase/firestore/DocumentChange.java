// Part of the Cloud Firestore stand-in: one document's change between two snapshots of a query.
package com.google.firebase.firestore;

public class DocumentChange {

    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final DocumentSnapshot document;

    DocumentChange(Type type, DocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() { return type; }

    public DocumentSnapshot getDocument() { return document; }
}
