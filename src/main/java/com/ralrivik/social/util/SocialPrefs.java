package com.ralrivik.social.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Small app settings kept in the shared "empire_social_settings" file (PremiumStore uses it too). */
public final class SocialPrefs {

    private static final String PREFS           = "empire_social_settings";
    private static final String KEY_PENDING_JOIN = "pending_join_code";
    private static final String KEY_MY_INVITE    = "my_invite_code";

    private SocialPrefs() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Invite code from a join link that hasn't been acted on yet, or "". */
    public static String pendingJoinCode(Context ctx) {
        return prefs(ctx).getString(KEY_PENDING_JOIN, "");
    }

    public static void setPendingJoinCode(Context ctx, String code) {
        prefs(ctx).edit().putString(KEY_PENDING_JOIN, code).apply();
    }

    public static void clearPendingJoinCode(Context ctx) {
        prefs(ctx).edit().remove(KEY_PENDING_JOIN).apply();
    }

    /** The signed-in account's own invite code, cached at sign-in. */
    public static void setMyInviteCode(Context ctx, String code) {
        prefs(ctx).edit().putString(KEY_MY_INVITE, code).apply();
    }
}
