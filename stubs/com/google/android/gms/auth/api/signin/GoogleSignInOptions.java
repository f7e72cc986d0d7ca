// Part of the Google Sign-In stand-in: the options AuthRepository builds (kept, not used further).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    private final String serverClientId;

    private GoogleSignInOptions(String serverClientId) { this.serverClientId = serverClientId; }

    public static class Builder {
        private String serverClientId;

        public Builder(GoogleSignInOptions base) { serverClientId = base.serverClientId; }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        /**
         * Records nothing, because the email comes from the host's answer regardless.
         */
        public Builder requestEmail() { return this; }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(serverClientId); }
    }
}
