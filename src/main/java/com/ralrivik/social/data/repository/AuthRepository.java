/*
 * Signs users up and in through Firebase Authentication, by email and password or by a Google ID
 * token, and makes sure each account has a Firestore profile under users/{uid}. Each successful
 * sign-in goes through ensureUserDoc, which loads the existing profile or creates a new one along
 * with a welcome-coin entry. It then passes the profile to cacheAndReturn. That method maps the
 * snapshot with mapUser, stores the result in the static cache shared by every instance in the
 * process, and reports success. requireUser reads that cache when its uid matches the current
 * account, signOut empties it, and failures reach callers as short messages built by friendly.
 */
package com.ralrivik.social.data.repository;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ralrivik.social.R;
import com.ralrivik.social.data.model.User;
import com.ralrivik.social.util.JoinLink;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Firebase Authentication backed by Firestore user profiles, with a **local in-memory cache**
 * so {@link #requireUser} returns instantly for the current uid instead of re-reading the user
 * doc from Firestore on every screen.
 */
public class AuthRepository {

    /**
     * onError always receives a user-facing message, often one produced by friendly, and never the
     * exception itself.
     */
    public interface AuthCallback {
        void onSuccess(User user);
        void onError(String message);
    }

    /**
     * Used by getUserById, which reports a missing profile through onError rather than passing a
     * null user.
     */
    public interface UserCallback {
        void onResult(User user);
        void onError(String message);
    }

    /**
     * Every instance uses the default Firebase singletons, so all instances see the same signed-in
     * account.
     */
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    // In-memory cache of the current user (per process). Invalidated on sign-out.
    private static User cachedUser;
    /**
     * Both fields are static, so one cache serves every AuthRepository in the process. cachedUid
     * records whose profile cachedUser holds, which lets requireUser reject the cache after an
     * account switch.
     */
    private static String cachedUid;

    public AuthRepository() {}

    /**
     * The context is unused, so this builds the same repository as the no-argument constructor.
     */
    public AuthRepository(Context context) {}

    public FirebaseUser getFirebaseUser() {
        return auth.getCurrentUser();
    }

    /** Cached current user (no network) — may be null if not yet loaded. */
    public static User getCachedUser() {
        return cachedUser;
    }

    /**
     * With no active account this reports Signed out. Otherwise it serves the cache or falls
     * through to ensureUserDoc, which also creates a missing profile and refreshes the cache.
     */
    public void requireUser(AuthCallback cb) {
        FirebaseUser fu = auth.getCurrentUser();
        if (fu == null) { cb.onError("Signed out"); return; }
        // Fast path: serve from cache if it matches the signed-in uid.
        if (cachedUser != null && fu.getUid().equals(cachedUid)) { cb.onSuccess(cachedUser); return; }
        // This runs on first use, after sign-out, or when the cache belongs to another uid, and
        // the fresh load overwrites the cache.
        ensureUserDoc(fu, cb);
    }

    /**
     * A blank or whitespace-only displayName falls back to User.handleFor(email, uid). Otherwise
     * the name is trimmed, so ' Night Owl ' is stored as 'Night Owl'.
     */
    public void signUp(String email, String password, String displayName, AuthCallback cb) {
        auth.createUserWithEmailAndPassword(email, password)
                .addOnSuccessListener(result -> {
                    FirebaseUser fu = result.getUser();
                    if (fu == null) { cb.onError("Sign-up failed, please try again."); return; }
                    String dn = (displayName != null && !displayName.trim().isEmpty())
                            ? displayName.trim() : User.handleFor(email, fu.getUid());
                    // Completion rather than success triggers ensureUserDoc, so the profile doc is
                    // still created if the display-name update fails.
                    fu.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(dn).build())
                            .addOnCompleteListener(t -> ensureUserDoc(fu, cb));
                })
                .addOnFailureListener(e -> cb.onError(friendly(e)));
    }

    /**
     * The profile is loaded or created after sign-in, so an account that has no users doc gets one
     * here.
     */
    public void signIn(String email, String password, AuthCallback cb) {
        auth.signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(result -> {
                    FirebaseUser fu = result.getUser();
                    if (fu == null) { cb.onError("Sign-in failed, please try again."); return; }
                    ensureUserDoc(fu, cb);
                })
                .addOnFailureListener(e -> cb.onError(friendly(e)));
    }

    /**
     * Asks Google for the email and for an ID token issued for the default_web_client_id string
     * resource. That token is what signInWithGoogle exchanges for a Firebase credential.
     */
    public GoogleSignInClient googleClient(Activity activity) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail().build();
        return GoogleSignIn.getClient(activity, gso);
    }

    public void signInWithGoogle(String idToken, AuthCallback cb) {
        if (idToken == null || idToken.isEmpty()) { cb.onError("Google sign-in failed — no token."); return; }
        // Only the ID token is passed, and the access-token argument is null.
        AuthCredential cred = GoogleAuthProvider.getCredential(idToken, null);
        auth.signInWithCredential(cred)
                .addOnSuccessListener(result -> {
                    FirebaseUser fu = result.getUser();
                    if (fu == null) { cb.onError("Google sign-in failed."); return; }
                    ensureUserDoc(fu, cb);
                })
                .addOnFailureListener(e -> cb.onError(friendly(e)));
    }

    public void signOut(Activity activity) {
        auth.signOut();
        // Any exception thrown while building or calling the Google client is swallowed, so the
        // cache below is still cleared. The returned task is not awaited.
        try { googleClient(activity).signOut(); } catch (Exception ignored) {}
        cachedUser = null;
        cachedUid = null;
    }

    /** One-shot lookup of any user by uid. */
    public void getUserById(String uid, UserCallback cb) {
        // Reads straight from Firestore and never writes the result into the current-user cache,
        // even for the signed-in uid.
        db.collection("users").document(uid).get()
                .addOnSuccessListener(doc -> {
                    if (!doc.exists()) { cb.onError("User not found"); return; }
                    cb.onResult(mapUser(uid, doc));
                })
                .addOnFailureListener(e -> cb.onError(friendly(e)));
    }

    /** Creates the /users profile on first sign-in, then loads + caches it. */
    private void ensureUserDoc(FirebaseUser fu, AuthCallback cb) {
        String uid = fu.getUid();
        db.collection("users").document(uid).get()
                .addOnSuccessListener(doc -> {
                    // For an existing profile, the invite code is back-filled if needed, and then
                    // this snapshot is cached and returned without waiting for that update.
                    if (doc.exists()) {
                        // Back-fill a persistent invite code when the profile has none.
                        try {
                            String ic = doc.getString("inviteCode");
                            if (ic == null || ic.isEmpty()) {
                                // This is fire-and-forget, and a failure is only logged. The
                                // returned snapshot still lacks the code, but mapUser fills it
                                // from the same JoinLink.inviteCodeFor(uid) call.
                                db.collection("users").document(uid).update("inviteCode", JoinLink.inviteCodeFor(uid))
                                        .addOnFailureListener(e -> Log.w("EmpireSocial", "Invite code backfill failed", e));
                            }
                        } catch (Throwable t) { Log.w("EmpireSocial", "Invite code backfill failed", t); }
                        cacheAndReturn(uid, doc, cb);
                        return;
                    }
                    // A new profile is built from the Firebase account, with empty strings in
                    // place of a missing email or photo URL.
                    Map<String, Object> m = new HashMap<>();
                    String dn = fu.getDisplayName();
                    if (dn == null || dn.isEmpty()) dn = User.handleFor(fu.getEmail(), uid);
                    m.put("displayName", dn);
                    m.put("email", fu.getEmail() != null ? fu.getEmail() : "");
                    m.put("photoUrl", fu.getPhotoUrl() != null ? fu.getPhotoUrl().toString() : "");
                    m.put("blockedIds", new ArrayList<String>()); // safety: users they've blocked
                    m.put("createdAt", FieldValue.serverTimestamp());
                    m.put("inviteCode", JoinLink.inviteCodeFor(uid)); // persistent referral code
                    // Welcome bonus — every member starts with 100 coins.
                    m.put("followerCount", 0);
                    // This balance equals the amount in the bonus entry below, so the two values
                    // must change together or the balance and the transaction log will disagree.
                    m.put("coinBalance", 100);
                    m.put("lifetimeEarned", 0);

                    // Write the user + their first coin transaction atomically.
                    WriteBatch batch = db.batch();
                    batch.set(db.collection("users").document(uid), m);
                    Map<String, Object> bonus = new HashMap<>();
                    bonus.put("type", "bonus");
                    bonus.put("amount", 100);
                    bonus.put("createdAt", FieldValue.serverTimestamp());
                    bonus.put("note", "Welcome bonus");
                    // document() with no id makes Firestore generate a random id for the entry
                    // under coinTransactions/{uid}/entries.
                    batch.set(db.collection("coinTransactions").document(uid).collection("entries").document(), bonus);
                    // After the commit the doc is read back, so the cached User is mapped from the
                    // stored document with its real createdAt. The local map only holds the
                    // serverTimestamp placeholder.
                    batch.commit()
                            .addOnSuccessListener(v -> db.collection("users").document(uid).get()
                                    .addOnSuccessListener(d2 -> cacheAndReturn(uid, d2, cb))
                                    .addOnFailureListener(e -> cb.onError(friendly(e))))
                            .addOnFailureListener(e -> cb.onError(friendly(e)));
                })
                .addOnFailureListener(e -> cb.onError(friendly(e)));
    }

    /**
     * This is the only place the cache is written. Both fields are set before the callback runs,
     * so code that reacts to onSuccess already sees this user from getCachedUser.
     */
    private void cacheAndReturn(String uid, DocumentSnapshot doc, AuthCallback cb) {
        User u = mapUser(uid, doc);
        cachedUser = u;
        cachedUid = uid;
        cb.onSuccess(u);
    }

    /**
     * Every missing field gets a default: name "Empire Member", email "", counts and createdAt 0,
     * and an invite code derived from the uid. The handle is always derived from email and uid,
     * never read from the doc.
     */
    public static User mapUser(String uid, DocumentSnapshot doc) {
        String name = doc.getString("displayName");
        if (name == null || name.isEmpty()) name = "Empire Member";
        String email = doc.getString("email");
        String photo = doc.getString("photoUrl");

        List<String> blocked = new ArrayList<>();
        Object raw = doc.get("blockedIds");
        if (raw instanceof List) {
            // Null entries are dropped and other elements become text through String.valueOf. A
            // missing or non-list field leaves the list empty.
            for (Object o : (List<?>) raw) if (o != null) blocked.add(String.valueOf(o));
        }

        Timestamp created = doc.getTimestamp("createdAt");
        // createdAt becomes epoch milliseconds, or 0 when it is absent. A missing email becomes
        // '', while photoUrl is passed on as read and may be null.
        User u = new User(uid, name, User.handleFor(email, uid), "",
                created != null ? created.toDate().getTime() : 0,
                email != null ? email : "", photo, blocked);
        Long fc = doc.getLong("followerCount");
        // Firestore integers arrive as Long, and an absent field reads as null, which becomes 0.
        u.followerCount = fc != null ? fc : 0L;
        Long bal = doc.getLong("coinBalance");
        u.coinBalance = bal != null ? bal : 0L;
        Long earned = doc.getLong("lifetimeEarned");
        u.lifetimeEarned = earned != null ? earned : 0L;
        // No stored code — fall back to the derived one.
        String ic = doc.getString("inviteCode");
        u.inviteCode = (ic != null && !ic.isEmpty()) ? ic : JoinLink.inviteCodeFor(uid);
        return u;
    }

    /**
     * Searches the exception text for known auth codes in both the ERROR_ form and the hyphenated
     * form. Checks run top to bottom and the first hit wins. For example, text containing
     * 'INVALID_LOGIN_CREDENTIALS' yields 'Wrong email or password.', and text matching nothing is
     * returned unchanged.
     */
    static String friendly(Exception e) {
        String m = e.getMessage();
        if (m == null) return "Something went wrong. Try again.";
        if (m.contains("ERROR_INVALID_EMAIL") || m.contains("invalid-email")) return "That email address looks invalid.";
        if (m.contains("ERROR_WRONG_PASSWORD") || m.contains("wrong-password")
                || m.contains("INVALID_LOGIN_CREDENTIALS") || m.contains("invalid-credential"))
            return "Wrong email or password.";
        if (m.contains("ERROR_USER_NOT_FOUND") || m.contains("user-not-found")) return "No account found for that email — create one first.";
        if (m.contains("ERROR_EMAIL_ALREADY_IN_USE") || m.contains("email-already-in-use"))
            return "That email is already registered — sign in instead.";
        if (m.contains("ERROR_WEAK_PASSWORD") || m.contains("weak-password")) return "Password must be at least 6 characters.";
        // The substring test is case-sensitive, so only 'network' and 'NETWORK' match here.
        if (m.contains("network") || m.contains("NETWORK")) return "No connection. Check your internet and try again.";
        return m;
    }
}
