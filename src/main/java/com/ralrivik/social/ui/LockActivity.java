/*
 * Shows a full-screen lock and keeps the user on it until device authentication succeeds or cannot
 * be performed. onCreate builds the views in code and immediately calls tryAuth. tryAuth uses
 * BiometricPrompt on API 29+ and the keyguard confirm-credential activity on older versions; the
 * Unlock button calls tryAuth again. A successful authentication, and the cases where no
 * authentication is possible, end in unlock(), which sets the static LockManager.sessionUnlocked
 * flag, returns RESULT_OK and finishes. onDestroy cancels any prompt still pending through the
 * shared cancellationSignal field.
 */
package com.ralrivik.social.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrivik.social.util.LockManager;
import com.ralrivik.social.util.Theme;

/**
 * Lock screen shown while the app lock is active and the current session isn't
 * unlocked yet. Authentication is attempted on open and tapping the button retries.
 * API 29+ uses BiometricPrompt with device-credential fallback; older devices use the
 * phone's screen lock confirmation. Once unlocked, the whole session stays unlocked.
 */
public class LockActivity extends BaseActivity {

    /**
     * Links the startActivityForResult call in keyguardAuth to the check in onActivityResult; it
     * only needs to differ from any other request code this activity uses.
     */
    private static final int RC_CONFIRM_CREDENTIAL = 31;
    /**
     * The one feedback line on this screen; every auth path rewrites its text instead of adding
     * views.
     */
    private TextView statusText;
    private Button retryButton;
    /**
     * Holds only the signal of the latest prompt, because each biometricAuth call replaces it. It
     * stays null on API < 29, or if building the prompt throws first.
     */
    private CancellationSignal cancellationSignal;

    @Override protected boolean lockExempt() { return true; }

    @Override protected boolean crashDialogExempt() { return true; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF0B0B0C);
        int pad = Theme.dp(this, 32);
        root.setPadding(pad, pad, pad, pad);

        TextView icon = new TextView(this);
        icon.setText("🔒");
        icon.setTextSize(56);
        icon.setGravity(Gravity.CENTER);
        root.addView(icon);

        TextView title = new TextView(this);
        title.setText("Empire Social is locked");
        title.setTextColor(0xFFD4AF37);
        title.setTextSize(22);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, Theme.dp(this, 16), 0, 0);
        root.addView(title);

        statusText = new TextView(this);
        statusText.setText("Confirm it's you to continue.");
        statusText.setTextColor(0xFF9A9A9E);
        statusText.setTextSize(14);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, Theme.dp(this, 8), 0, 0);
        root.addView(statusText);

        retryButton = Theme.goldButton(this, "Unlock");
        LinearLayout.LayoutParams blp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.setMargins(0, Theme.dp(this, 28), 0, 0);
        retryButton.setLayoutParams(blp);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { tryAuth(); }
        });
        root.addView(retryButton);

        setContentView(root);
        // Runs after statusText exists, because tryAuth writes to it. This opens the prompt
        // without a tap.
        tryAuth();
    }

    private void tryAuth() {
        // Clears any failure message from the previous attempt before a new one starts.
        statusText.setText("Confirm it's you to continue.");
        // Q is API 29. setDeviceCredentialAllowed and getMainExecutor both need at least this
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) biometricAuth();
        else keyguardAuth();
    }

    // ── API 29+: BiometricPrompt with device-credential fallback ────────────
    @TargetApi(Build.VERSION_CODES.Q)
    private void biometricAuth() {
        try {
            BiometricPrompt bp = new BiometricPrompt.Builder(this)
                    .setTitle("Unlock Empire Social")
                    .setSubtitle("Confirm it's you")
                    .setDeviceCredentialAllowed(true) // fallback to the device PIN/pattern
                    .build();
            // A fresh signal for each attempt, since a cancelled CancellationSignal cannot be
            // reused.
            cancellationSignal = new CancellationSignal();
            // The callbacks run on the main executor, so they can update statusText and call
            // finish() directly.
            bp.authenticate(cancellationSignal, getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { unlock(); }
                @Override public void onAuthenticationError(int code, CharSequence err) {
                    // User cancelled → give the button back.
                    if (code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                        // Cancelling leaves the screen locked; only the Unlock button starts a new
                        // attempt.
                        statusText.setText("Tap Unlock to try again.");
                    } else if (code == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS
                            || code == BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL) {
                        // No biometrics or PIN configured — auth isn't usable, so allow through.
                        unlock();
                    } else {
                        // Any other error code, for example a lockout, shows the system message
                        // and keeps the screen locked.
                        statusText.setText("Unlock failed: " + err + "\nTap Unlock to try again.");
                    }
                }
                // The prompt calls this for an unrecognized biometric while it stays open, so only
                // the text changes and no new prompt is started.
                @Override public void onAuthenticationFailed() {
                    statusText.setText("Not recognized — try again.");
                }
            });
        } catch (Exception e) {
            // If we can't build the prompt, don't trap the user out.
            unlock();
        }
    }

    // ── API <29: KeyguardManager credential intent ──────────────────────────
    private void keyguardAuth() {
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // With no keyguard service, or no secure screen lock set, there is nothing to confirm,
            // so the session is unlocked.
            if (km == null || !km.isKeyguardSecure()) { unlock(); return; } // no secure lock set
            String title = "Unlock Empire Social";
            String desc = "Confirm it's you to continue.";
            Intent intent = km.createConfirmDeviceCredentialIntent(title, desc);
            // The platform returns null when no secure lock is set; that case is treated like the
            // one above.
            if (intent == null) { unlock(); return; }
            startActivityForResult(intent, RC_CONFIRM_CREDENTIAL);
        } catch (Exception e) {
            unlock();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_CONFIRM_CREDENTIAL) {
            // Any other result code, such as backing out of the credential screen, keeps the lock
            // shown and waits for a retry.
            if (resultCode == Activity.RESULT_OK) unlock();
            else statusText.setText("Tap Unlock to try again.");
        }
    }

    private void unlock() {
        // Set before finish(), so code that checks the flag after this activity closes already
        // sees the unlocked state.
        LockManager.sessionUnlocked = true;
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // This is null when no biometric prompt was ever started. Cancelling closes a prompt still
        // on screen, so its callbacks do not fire after destruction.
        if (cancellationSignal != null) {
            try { cancellationSignal.cancel(); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving the lock screen reports a cancelled result.
        setResult(Activity.RESULT_CANCELED);
        // super finishes the activity, which delivers the RESULT_CANCELED set just above to the
        // caller.
        super.onBackPressed();
    }
}
