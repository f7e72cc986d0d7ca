package com.ralrivik.social.util;

import android.content.Context;

/** App lock: a stored on/off setting plus the current session's unlocked state. */
public final class LockManager {

    private static final String PREFS    = "empire_social_settings";
    private static final String KEY_LOCK = "app_lock_enabled";

    /** True once this session has been unlocked (sign-in or the lock screen). */
    public static boolean sessionUnlocked = false;

    private LockManager() {}

    public static boolean isEnabled(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LOCK, false);
    }

    /** Feed menu toggle. */
    public static void setEnabled(Context ctx, boolean on) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_LOCK, on).apply();
    }

    /** The lock screen is due while the session isn't unlocked. */
    public static boolean shouldShowLock() {
        return !sessionUnlocked;
    }
}
