// Part of the Cloud Firestore stand-in: the handle of a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
