package com.ralrivik.social.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralrivik.social.util.CrashReporter;
import com.ralrivik.social.util.LockManager;

/**
 * Base for every screen. Enforces the app-lock gate so it covers the WHOLE
 * app, not just the feed.
 */
public class BaseActivity extends Activity {

    /**
     * This request code must not collide with a subclass's own codes, since subclasses route their
     * results through this class's onActivityResult.
     */
    private static final int RC_LOCK = 9001;

    /** Screens the app lock must not gate override this. */
    protected boolean lockExempt() {
        return false;
    }

    /** Screens that must not show the crash-report dialog override this. */
    protected boolean crashDialogExempt() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // This check runs on every resume, so returning from the background can raise the lock
            // again. Exempt screens skip LockManager entirely.
            if (!lockExempt() && LockManager.isEnabled(this) && LockManager.shouldShowLock()) {
                Intent i = new Intent(this, LockActivity.class);
                startActivityForResult(i, RC_LOCK);
            }
        } catch (Exception e) {
            // A failing lock check must never kill the screen.
            Log.e("EmpireSocial", "App-lock prompt failed", e);
        }
        // A crash from the previous session (if any) reports itself with a dialog.
        try {
            if (!crashDialogExempt()) CrashReporter.maybeShowCrashDialog(this);
        } catch (Exception e) {
            // Same contract as the lock: a crash-dialog failure must never kill the screen.
            Log.e("EmpireSocial", "Crash-report dialog failed", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a back press, closes the screen.
        if (requestCode == RC_LOCK && resultCode != RESULT_OK) {
            // Unlock failed / cancelled → close to background, never expose the app
            finish();
        }
    }
}
