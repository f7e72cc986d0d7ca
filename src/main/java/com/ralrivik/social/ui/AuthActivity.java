/*
 * Entry screen. It either skips to the feed for an already signed-in Firebase user or builds a
 * sign-in form offering email/password, in sign-in or register mode, and Google sign-in. Every
 * path ends in the AuthCallback from callback(), which unlocks the session, starts call watching,
 * caches the invite code and routes to the feed or to a pending invite profile. Invite codes from
 * launch or new intents are stashed in SocialPrefs first and consumed only once a user is signed
 * in. Failures in Firebase setup, the auth check or deep-link handling are logged and shown on
 * screen rather than allowed to crash.
 */
package com.ralrivik.social.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrivik.social.data.CallWatcher;
import com.ralrivik.social.data.PremiumStore;
import com.ralrivik.social.data.model.User;
import com.ralrivik.social.data.repository.AuthRepository;
import com.ralrivik.social.util.CrashReporter;
import com.ralrivik.social.util.JoinLink;
import com.ralrivik.social.util.LockManager;
import com.ralrivik.social.util.SocialPrefs;
import com.ralrivik.social.util.Theme;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class AuthActivity extends BaseActivity {

    /**
     * Tags the Google picker launch so onActivityResult can ignore any other result.
     */
    private static final int RC_GOOGLE = 1001;

    private AuthRepository auth;
    private EditText nameField;
    private Button emailButton;
    private Button googleButton;
    private TextView statusText;
    private TextView modeToggle;

    /**
     * Drives the name field's visibility, the email button label and whether the email button
     * registers or signs in. buildForm reads it, so a rebuilt form keeps the current mode.
     */
    private boolean registerMode = false;

    /**
     * Keeps BaseActivity.onResume from putting LockActivity over this screen; signing in here is
     * what unlocks the session.
     */
    @Override
    protected boolean lockExempt() { return true; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // App start: record uncaught crashes from here on, and re-sync the cached Premium flag.
        CrashReporter.install(this);
        // Runs before the Firebase setup below, so crash recording and the Premium revalidation
        // start even if that setup then fails.
        PremiumStore.get().revalidateOnStart(this);

        try {
            // If construction throws, auth stays null and only the fatal message is shown.
            // onNewIntent checks auth for null for this reason.
            auth = new AuthRepository(this);
        } catch (Exception e) {
            // Firebase failed to initialize — show a readable screen instead of crashing
            Log.e("EmpireSocial", "Firebase init failed", e);
            showFatal("Empire Social couldn't start.\nPlease check your connection and reopen the app.");
            return;
        }

        // A fresh launch starts with the session locked.
        LockManager.sessionUnlocked = false;

        // Capture any invite link that opened the app.
        // It's stashed here and acted on once the user is signed in.
        stashJoinLink(getIntent());

        try {
            if (auth.getFirebaseUser() != null) {
                // The existing session is reloaded through the same callback while the splash
                // shows. If that fails, onError sees statusText still null and builds the form.
                auth.requireUser(callback());
                showSplash("Welcome back…");
                return;
            }
        } catch (Exception e) {
            Log.e("EmpireSocial", "Auth-state check failed", e);
            // Fall through to the sign-in form rather than crashing
        }

        buildForm();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new link rather than the
        // launch one.
        setIntent(intent);
        stashJoinLink(intent);
        // A link clicked while the app is already open resolves immediately.
        try {
            // Only a signed-in user consumes the link now; otherwise it stays stashed for
            // onSuccess. It is cleared before opening so it is acted on once.
            if (auth != null && auth.getFirebaseUser() != null) {
                String code = SocialPrefs.pendingJoinCode(this);
                if (code != null && !code.isEmpty()) {
                    SocialPrefs.clearPendingJoinCode(this);
                    JoinLink.openProfileWithCode(this, code, new Runnable() {
                        @Override public void run() { goToFeed(); }
                    });
                }
            }
        } catch (Throwable t) {
            Log.w("EmpireSocial", "Deep link consume failed", t);
        }
    }

    /** Store a pending invite code from the launch intent, if present. */
    private void stashJoinLink(Intent intent) {
        try {
            String code = JoinLink.codeFromIntent(intent);
            // A non-empty code overwrites any earlier stashed code.
            if (!code.isEmpty()) SocialPrefs.setPendingJoinCode(this, code);
        } catch (Throwable t) {
            Log.w("EmpireSocial", "Deep link parse failed", t);
        }
    }

    /**
     * Replaces the whole content with one message and no buttons, so setBusy has nothing to enable
     * afterwards.
     */
    private void showFatal(String msg) {
        TextView t = new TextView(this);
        t.setText(msg);
        t.setTextColor(0xFFD4AF37);
        t.setTextSize(16);
        t.setGravity(Gravity.CENTER);
        t.setBackgroundColor(0xFF0B0B0C);
        t.setPadding(Theme.dp(this, 32), Theme.dp(this, 200), Theme.dp(this, 32), 0);
        setContentView(t);
    }

    /**
     * Shown while the existing session reloads. No form fields exist yet, so statusText stays
     * null.
     */
    private void showSplash(String msg) {
        TextView t = new TextView(this);
        t.setText(msg);
        t.setTextColor(0xFFD4AF37);
        t.setTextSize(18);
        t.setGravity(Gravity.CENTER);
        t.setBackgroundColor(0xFF0B0B0C);
        t.setPadding(0, Theme.dp(this, 200), 0, 0);
        setContentView(t);
    }

    /**
     * Builds the entire view tree in code and assigns the fields setBusy uses. onError calls it
     * again, which replaces the screen with fresh, empty inputs.
     */
    private void buildForm() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0B0B0C);
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = Theme.dp(this, 28);
        root.setPadding(pad, pad, pad, pad);

        // Brand
        TextView brand = new TextView(this);
        brand.setText("EMPIRE");
        brand.setTextColor(0xFFD4AF37);
        brand.setTextSize(44);
        brand.setTypeface(null, Typeface.BOLD);
        brand.setGravity(Gravity.CENTER);
        root.addView(brand);

        TextView brandSub = new TextView(this);
        brandSub.setText("S O C I A L");
        brandSub.setTextColor(0xFFFFFFFF);
        brandSub.setTextSize(18);
        brandSub.setGravity(Gravity.CENTER);
        root.addView(brandSub);

        TextView tagline = new TextView(this);
        tagline.setText("Speak like royalty.");
        tagline.setTextColor(0xFF9A9A9E);
        tagline.setTextSize(15);
        tagline.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagLp.setMargins(0, Theme.dp(this, 6), 0, Theme.dp(this, 28));
        tagline.setLayoutParams(tagLp);
        root.addView(tagline);

        // Name (register only)
        nameField = Theme.darkField(this, "Display name (for new accounts)");
        nameField.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        root.addView(nameField);

        // Email
        final EditText email = Theme.darkField(this, "Email address");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LinearLayout.LayoutParams emailLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emailLp.setMargins(0, Theme.dp(this, 12), 0, 0);
        email.setLayoutParams(emailLp);
        root.addView(email);

        // Password
        final EditText password = Theme.darkField(this, "Password (min 6 characters)");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams pwLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pwLp.setMargins(0, Theme.dp(this, 12), 0, 0);
        password.setLayoutParams(pwLp);
        root.addView(password);

        // Email action button
        emailButton = Theme.goldButton(this, registerMode ? "Create Account" : "Sign In");
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.setMargins(0, Theme.dp(this, 20), 0, 0);
        emailButton.setLayoutParams(btnLp);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String em = email.getText().toString().trim();
                String pw = password.getText().toString();
                // Minimal client check: "a@b" with "12345" is rejected because the password has
                // five characters. No request is made, and the buttons stay enabled.
                if (!em.contains("@") || pw.length() < 6) {
                    setBusy(false, "Enter a valid email and a password of 6+ characters.");
                    return;
                }
                // Disables both buttons so a second tap cannot start a parallel sign-in. onError
                // re-enables them, and success finishes the activity.
                setBusy(true, registerMode ? "Creating your account…" : "Signing in…");
                if (registerMode) {
                    // The display name is passed exactly as typed, untrimmed and possibly empty.
                    auth.signUp(em, pw, nameField.getText().toString(), callback());
                } else {
                    auth.signIn(em, pw, callback());
                }
            }
        });
        root.addView(emailButton);

        // Toggle register/sign in
        modeToggle = new TextView(this);
        modeToggle.setTextColor(0xFFD4AF37);
        modeToggle.setTextSize(14);
        modeToggle.setGravity(Gravity.CENTER);
        modeToggle.setPadding(0, Theme.dp(this, 14), 0, 0);
        updateModeToggle();
        modeToggle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Switching mode keeps whatever is already typed in the email and password fields.
                registerMode = !registerMode;
                nameField.setVisibility(registerMode ? View.VISIBLE : View.GONE);
                emailButton.setText(registerMode ? "Create Account" : "Sign In");
                updateModeToggle();
            }
        });
        root.addView(modeToggle);

        // OR divider
        TextView or = new TextView(this);
        or.setText("or");
        or.setTextColor(0xFF9A9A9E);
        or.setGravity(Gravity.CENTER);
        or.setPadding(0, Theme.dp(this, 14), 0, Theme.dp(this, 14));
        root.addView(or);

        // Google button
        googleButton = new Button(this);
        googleButton.setText("Continue with Google");
        googleButton.setTextColor(0xFF000000);
        googleButton.setTextSize(16);
        googleButton.setTypeface(null, Typeface.BOLD);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFFFFFFFF);
        gd.setCornerRadius(Theme.dp(this, 24));
        googleButton.setBackground(gd);
        // Removes the default press elevation animation so the white pill keeps a flat look.
        googleButton.setStateListAnimator(null);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setBusy(true, "Signing in with Google…");
                // The picker result comes back in onActivityResult under RC_GOOGLE. Until then
                // both buttons stay disabled.
                Intent signInIntent = auth.googleClient(AuthActivity.this).getSignInIntent();
                startActivityForResult(signInIntent, RC_GOOGLE);
            }
        });
        root.addView(googleButton);

        // Status text
        statusText = new TextView(this);
        statusText.setTextColor(0xFFD4AF37);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, Theme.dp(this, 16), 0, 0);
        root.addView(statusText);

        scroll.addView(root);
        setContentView(scroll);
    }

    private void updateModeToggle() {
        modeToggle.setText(registerMode
                ? "Have an account? Sign in"
                : "New here? Create an account");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_GOOGLE) return;

        try {
            // A cancelled result and a missing data intent are both treated as a quiet
            // cancellation.
            if (resultCode == RESULT_CANCELED) {
                // User closed the picker on purpose — a calm message, not an error.
                setBusy(false, "Google sign-in cancelled.");
                return;
            }
            if (data == null) {
                setBusy(false, "Google sign-in cancelled.");
                return;
            }

            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            GoogleSignInAccount account;
            try {
                // getResult throws ApiException on failure. Its status code selects one of the
                // messages below, and every branch re-enables the buttons.
                account = task.getResult(ApiException.class);
            } catch (ApiException e) {
                int code = e.getStatusCode();
                String em = e.getMessage();
                Log.e("EmpireSocial", "Google sign-in ApiException code=" + code, e);
                // Records the status code and message in the crash reporter's diagnostics so the
                // failure can be traced later.
                CrashReporter.appendDiagnostic(this,
                        "google-signin ApiException code=" + code + " msg=" + em);

                // 12501 = user cancelled
                if (code == 12501 || code == CommonStatusCodes.CANCELED) {
                    setBusy(false, "Google sign-in cancelled.");
                } else if (code == CommonStatusCodes.DEVELOPER_ERROR) {
                    // App not registered with Google.
                    setBusy(false, "Google sign-in failed (code 10): the app is not registered with Google. Tell Jordan — he can fix it from his side.");
                } else if (code == CommonStatusCodes.NETWORK_ERROR) {
                    setBusy(false, "Google sign-in failed (code 7): check your internet connection and try again.");
                } else if (code == 12500) {
                    // SIGN_IN_FAILED — account-level issue with the Google account.
                    setBusy(false, "Google sign-in failed (code 12500). Tell Jordan this code.");
                } else {
                    setBusy(false, "Google sign-in failed (code " + code + "). Tell Jordan this code.");
                }
                return;
            }

            if (account == null) {
                setBusy(false, "Google sign-in cancelled.");
                return;
            }

            String idToken = account.getIdToken();
            // Without an ID token there is nothing to pass to signInWithGoogle, so the flow stops
            // here.
            if (idToken == null || idToken.isEmpty()) {
                setBusy(false, "Google sign-in failed — no token.");
                return;
            }

            // The buttons stay disabled until the shared callback reports success or error.
            auth.signInWithGoogle(idToken, callback());
        } catch (Exception e) {
            // Any other failure while reading the result ends in a generic message with the
            // buttons re-enabled.
            Log.e("EmpireSocial", "Google sign-in result failed", e);
            setBusy(false, "Google sign-in failed. Try again.");
        }
    }

    /**
     * A new callback per request, shared by the silent reload, email sign-in, registration and
     * Google sign-in.
     */
    private AuthRepository.AuthCallback callback() {
        return new AuthRepository.AuthCallback() {
            @Override public void onSuccess(User user) {
                // Signing in unlocks the session.
                LockManager.sessionUnlocked = true;
                // Start call-watching for this session.
                CallWatcher.start(getApplicationContext(), user.id);
                // Cache this account's invite code locally.
                try {
                    String ic = user.inviteCode;
                    // When the profile carries no invite code, one is derived from the user id
                    // before caching.
                    if (ic == null || ic.isEmpty()) ic = JoinLink.inviteCodeFor(user.id);
                    SocialPrefs.setMyInviteCode(AuthActivity.this, ic);
                } catch (Throwable t) {
                    Log.w("EmpireSocial", "Invite code cache failed", t);
                }
                Toast.makeText(AuthActivity.this,
                        "Welcome, " + user.name + "!", Toast.LENGTH_SHORT).show();
                // Act on any stashed invite link.
                String joinCode = SocialPrefs.pendingJoinCode(AuthActivity.this);
                // The stashed code is cleared before the profile opens, and the feed launches from
                // the Runnable afterwards. The return stops goToFeed from running a second time.
                if (joinCode != null && !joinCode.isEmpty()) {
                    SocialPrefs.clearPendingJoinCode(AuthActivity.this);
                    JoinLink.openProfileWithCode(AuthActivity.this, joinCode, new Runnable() {
                        @Override public void run() { goToFeed(); }
                    });
                    return;
                }
                goToFeed();
            }
            @Override public void onError(String message) {
                // Without a signed-in Firebase user, or from the splash (no form yet), fall back to
                // showing the form
                if (auth.getFirebaseUser() == null || statusText == null) {
                    buildForm();
                    setBusy(false, message);
                } else {
                    setBusy(false, message);
                }
            }
        };
    }

    private void goToFeed() {
        try {
            startActivity(new Intent(this, FeedActivity.class));
        } catch (Throwable t) {
            Log.w("EmpireSocial", "Feed launch failed", t);
        }
        // Finishes even when the feed launch fails, so this screen does not stay behind the feed.
        finish();
    }

    private void setBusy(boolean busy, String status) {
        // Null checks let setBusy run before buildForm, when only the splash or fatal screen
        // exists.
        if (emailButton != null) emailButton.setEnabled(!busy);
        if (googleButton != null) googleButton.setEnabled(!busy);
        if (statusText != null) statusText.setText(status != null ? status : "");
    }
}
