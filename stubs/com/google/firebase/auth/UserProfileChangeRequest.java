// Part of the Firebase Authentication stand-in: a profile change (display name only).
package com.google.firebase.auth;

public class UserProfileChangeRequest {

    final String displayName;

    private UserProfileChangeRequest(String displayName) { this.displayName = displayName; }

    public static class Builder {
        private String displayName;

        public Builder setDisplayName(String name) {
            displayName = name;
            return this;
        }

        public UserProfileChangeRequest build() { return new UserProfileChangeRequest(displayName); }
    }
}
