// Stand-in for Google Sign-In (play-services-auth): there is no Google account picker here. The sign-in
// intent is answered by whoever hosts the app (a test or the start example) with a result intent whose
// extras EXTRA_ID_TOKEN, EXTRA_EMAIL and EXTRA_DISPLAY_NAME describe the chosen account. An answer without
// an id token counts as cancelled (ApiException, status 12501). Accounts read that way are remembered by
// token so the Firebase Auth stand-in can verify the token, as Google's servers would.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class GoogleSignIn {

    public static final String EXTRA_ID_TOKEN = "googleSignIn.idToken";
    public static final String EXTRA_EMAIL = "googleSignIn.email";
    public static final String EXTRA_DISPLAY_NAME = "googleSignIn.displayName";

    private static final Map<String, GoogleSignInAccount> ISSUED = new HashMap<>();

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String token = data != null ? data.getStringExtra(EXTRA_ID_TOKEN) : null;
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(12501, "Sign in cancelled")));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(token,
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME));
        synchronized (ISSUED) { ISSUED.put(token, account); }
        return Tasks.forResult(account);
    }

    /** The account a token was issued for, or null for a token this stand-in never issued. */
    public static GoogleSignInAccount accountForToken(String idToken) {
        synchronized (ISSUED) { return ISSUED.get(idToken); }
    }
}
