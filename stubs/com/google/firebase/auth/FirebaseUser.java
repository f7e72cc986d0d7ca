// Part of the Firebase Authentication stand-in: a signed-up account.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() { return uid; }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    /** No photos in this stand-in. */
    public Uri getPhotoUrl() { return null; }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // A null name keeps the old one here, whereas Firebase removes the name.
        if (request.displayName != null) displayName = request.displayName;
        return FirebaseAuth.complete(null, null);
    }
}
