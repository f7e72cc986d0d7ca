package com.ralrivik.social.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.EditText;

/** Shared look for screens built in code: black background, gold accents, dark fields. */
public final class Theme {

    private Theme() {}

    /** dp → px for the context's screen density. */
    public static int dp(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** Dark rounded input field: white text, grey hint. */
    public static EditText darkField(Context ctx, String hint) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setTextColor(0xFFFFFFFF);
        e.setHintTextColor(0xFF9A9A9E);
        e.setTextSize(16);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF1E1E22);
        bg.setCornerRadius(dp(ctx, 12));
        e.setBackground(bg);
        int p = dp(ctx, 14);
        e.setPadding(p, p, p, p);
        return e;
    }

    /** Gold pill button with black bold text; disabled it turns grey. */
    public static Button goldButton(Context ctx, String text) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setTextSize(16);
        b.setTypeface(null, Typeface.BOLD);
        int[][] states = { { -android.R.attr.state_enabled }, {} };
        b.setTextColor(new ColorStateList(states, new int[] { 0xFF9A9A9E, 0xFF000000 }));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(new ColorStateList(states, new int[] { 0xFF3A3A3E, 0xFFD4AF37 }));
        bg.setCornerRadius(dp(ctx, 24));
        b.setBackground(bg);
        b.setStateListAnimator(null);
        int p = dp(ctx, 12);
        b.setPadding(p, p, p, p);
        return b;
    }
}
