// Part of the Cloud Firestore stand-in: receives snapshots (or an error).
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
