package com.ralrivik.social.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Short relative times: "just now", "5m", "3h", "2d", then a date like "Mar 4". */
public final class TimeAgo {

    private static final long MINUTE = 60_000L;
    private static final long HOUR   = 60 * MINUTE;
    private static final long DAY    = 24 * HOUR;

    private TimeAgo() {}

    public static String format(long millis) {
        // 0 is what the models hold while a server timestamp is still pending.
        if (millis <= 0) return "just now";
        long diff = System.currentTimeMillis() - millis;
        if (diff < MINUTE) return "just now";
        if (diff < HOUR) return (diff / MINUTE) + "m";
        if (diff < DAY) return (diff / HOUR) + "h";
        if (diff < 7 * DAY) return (diff / DAY) + "d";
        return new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date(millis));
    }
}
