// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served here): a plain sign-in
// service whose accounts live in memory for the life of the process. Failures carry the ERROR_* codes
// that AuthRepository.friendly reads. Results arrive as real Tasks on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final List<FirebaseUser> accounts = new ArrayList<>();
    private final List<String> passwords = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // A null or badly formed address gives a failed task here; Firebase Auth throws
        // IllegalArgumentException at once for a null or empty email or password and checks the
        // format on its servers.
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        if (password == null || password.length() < 6) {
            return fail("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]");
        }
        synchronized (this) {
            if (find(email) >= 0) {
                return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
            }
            FirebaseUser u = new FirebaseUser(newUid(), email, null);
            accounts.add(u);
            passwords.add(password);
            return signedIn(u);
        }
    }

    /**
     * A null email fails the task here as an unknown user, where Firebase Auth would throw
     * IllegalArgumentException.
     */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        int i = find(email);
        if (i < 0) return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        if (!passwords.get(i).equals(password)) {
            return fail("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password.");
        }
        return signedIn(accounts.get(i));
    }

    /** Signs in the account that the Google id token names, creating it on first use. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount g = GoogleSignIn.accountForToken(credential.idToken);
        if (g == null) return fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.");
        int i = find(g.getEmail());
        if (i >= 0) return signedIn(accounts.get(i));
        FirebaseUser u = new FirebaseUser(newUid(), g.getEmail(), g.getDisplayName());
        accounts.add(u);
        passwords.add(null);
        return signedIn(u);
    }

    public void signOut() { currentUser = null; }

    private int find(String email) {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getEmail() != null && accounts.get(i).getEmail().equalsIgnoreCase(email)) return i;
        }
        return -1;
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    private Task<AuthResult> signedIn(FirebaseUser u) {
        currentUser = u;
        return complete(new AuthResult(u), null);
    }

    private static Task<AuthResult> fail(String code, String message) {
        return complete(null, new FirebaseAuthException(code, message));
    }

    static <T> Task<T> complete(T value, Exception error) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) tcs.setException(error); else tcs.setResult(value);
        });
        return tcs.getTask();
    }
}
