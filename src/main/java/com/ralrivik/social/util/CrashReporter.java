package com.ralrivik.social.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records an uncaught crash and shows it once on the next screen resume. A short diagnostics log
 * (the last lines passed to appendDiagnostic) goes into the report.
 */
public final class CrashReporter {

    private static final String PREFS      = "empire_social_crash";
    private static final String KEY_REPORT = "crash_report";
    private static final String KEY_DIAG   = "diagnostics";
    private static final int MAX_DIAG_LINES = 50;

    private CrashReporter() {}

    /** Installs the recording handler once, in front of the previous default handler. */
    public static synchronized void install(Context ctx) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof Recorder) return;
        Thread.setDefaultUncaughtExceptionHandler(new Recorder(ctx.getApplicationContext(), current));
    }

    private static final class Recorder implements Thread.UncaughtExceptionHandler {
        private final Context app;
        private final Thread.UncaughtExceptionHandler previous;

        Recorder(Context app, Thread.UncaughtExceptionHandler previous) {
            this.app = app;
            this.previous = previous;
        }

        @Override public void uncaughtException(Thread t, Throwable e) {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String report = "Time: " + stamp() + "\n"
                        + "Thread: " + t.getName() + "\n"
                        + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                        + " (API " + Build.VERSION.SDK_INT + ")\n\n"
                        + sw + "\nDiagnostics:\n" + prefs(app).getString(KEY_DIAG, "");
                // commit, not apply: the process is about to die.
                prefs(app).edit().putString(KEY_REPORT, report).commit();
            } catch (Throwable ignored) {
                // Recording must never get in the way of the real handler.
            }
            if (previous != null) previous.uncaughtException(t, e);
        }
    }

    /** Shows the recorded crash, if any, once; the report is cleared before it is shown. */
    public static void maybeShowCrashDialog(Activity activity) {
        SharedPreferences p = prefs(activity);
        String report = p.getString(KEY_REPORT, "");
        if (report.isEmpty()) return;
        p.edit().remove(KEY_REPORT).commit();
        new AlertDialog.Builder(activity)
                .setTitle("Empire Social closed unexpectedly")
                .setMessage("Last time the app crashed. Details:\n\n" + report)
                .setPositiveButton("OK", null)
                .show();
    }

    /** Adds a timestamped line to the diagnostics log (only the last 50 lines are kept). */
    public static synchronized void appendDiagnostic(Context ctx, String line) {
        SharedPreferences p = prefs(ctx);
        String log = p.getString(KEY_DIAG, "") + stamp() + " " + line + "\n";
        String[] lines = log.split("\n");
        if (lines.length > MAX_DIAG_LINES) {
            StringBuilder sb = new StringBuilder();
            for (int i = lines.length - MAX_DIAG_LINES; i < lines.length; i++) sb.append(lines[i]).append('\n');
            log = sb.toString();
        }
        p.edit().putString(KEY_DIAG, log).commit();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
