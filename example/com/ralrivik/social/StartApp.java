/*
 * Drives the app's launcher activity inside Robolectric as an interactive console. It builds the
 * launch activity, then reads one command per line from standard input. Each command goes to step,
 * which acts on the front activity or its dialog. settle then runs the main looper and brings the
 * stack in line with any activities started or finished, and show prints the front screen. The
 * stack list stands in for the back stack: only its last entry is resumed, and lifecycle calls
 * follow the order pause the old front, set up the new one, stop the old one. Screens that started
 * something outside the app for a result wait in waiting until a result command answers them, and
 * errors from a command or from the app are printed without ending the loop.
 */
package com.ralrivik.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app's launcher activity under Robolectric and plays the host: prints the screen in
 * front after each step and reads steps (taps, typing, back...) from standard input.
 * Not a test; run it with `mvn -B -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Printed once at start; the command names here must match the cases in step and the list in
     * its default hint.
     */
    private static final String LEGEND = "Steps, one per line:\n"
            + "  type HINT = TEXT    tap TEXT    button LABEL    item TEXT    menu TITLE    back\n"
            + "  result ok|cancel [key=value ...]    open URI    shot FILE.png    quit";

    /** An activity on the stack; req and caller are set when it was started for a result. */
    private static class Screen {
        /**
         * Owns the activity and drives its lifecycle calls (setup, pause, resume, restart, stop,
         * destroy).
         */
        final ActivityController<? extends Activity> c;
        /**
         * The recorded start with its request code, or null for a plain start; settle delivers a
         * result on finish only when this is set.
         */
        final IntentForResult req;
        /**
         * The activity that was in front when the start happened; receiveResult is called on it.
         */
        final Activity caller;
        Screen(ActivityController<? extends Activity> c, IntentForResult req, Activity caller) {
            this.c = c; this.req = req; this.caller = caller;
        }
    }

    /**
     * Back stack, bottom first: the last entry is the front activity that front(), step and show
     * act on, and the loop in start ends once the list is empty.
     */
    private final List<Screen> stack = new ArrayList<>();
    // Started for a result outside the app: answered with the "result" command.
    private final List<Screen> waiting = new ArrayList<>();
    /**
     * The toast printed last. ShadowToast keeps returning the latest toast, so show compares
     * against this to print each toast once.
     */
    private Toast lastToast;
    /**
     * Taken from the launch intent; the open command addresses its view intents to this component
     * and searches the stack for it.
     */
    private ComponentName launcher;

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager looks up the activity the manifest marks as launcher for this
        // package.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launcher = launch.getComponent();
        System.out.println(LEGEND);
        push(launch, null, null);
        // Settling before the first print means starts or finishes made during onCreate or
        // onResume already show on the first screen.
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Stops when no activity is left or standard input reaches its end.
        while (!stack.isEmpty() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // With piped input there is no console, so the command is echoed and the transcript
            // shows which step led to each screen.
            if (System.console() == null) System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                // A false result means only a hint or a saved-file line was printed, so settle and
                // the reprint are skipped.
                if (!step(line)) continue;
            } catch (Throwable t) {
                System.out.println("error: " + t);
            }
            try {
                // Kept in its own try so that an exception thrown by app code while idling is
                // reported and the screen is still printed.
                settle();
            } catch (Throwable t) {
                System.out.println("app error: " + t);
            }
            // The stack can be empty here when the last activity finished during settle.
            if (!stack.isEmpty()) show();
        }
        if (stack.isEmpty()) System.out.println("(the app has closed)");
    }

    /** Runs one command; false when nothing was done (a hint was printed instead). */
    private boolean step(String line) throws Exception {
        // Splits off the first word: "type Name = Ann" gives cmd "type" and arg "Name = Ann", and
        // a bare "back" gives an empty arg.
        String cmd = line.split(" ", 2)[0];
        String arg = line.substring(cmd.length()).trim();
        // The loop in start calls step only while the stack holds an activity, so front() has an
        // entry to return.
        Activity a = front();
        Dialog d = dialog();
        switch (cmd) {
            case "type": {
                // Splits on " =": for "Name = Ann", eq is 4, so the hint is "Name" and the text,
                // taken from index 6 and trimmed, is "Ann".
                int eq = arg.indexOf(" =");
                if (eq < 0) return hint("type HINT = TEXT");
                String hint = arg.substring(0, eq).trim();
                String text = arg.substring(eq + 2).trim();
                // Searches by hint, looking in the showing dialog before the screen.
                View v = find(hint, true);
                if (v == null) return hint("no field with hint \"" + hint + "\"");
                ((EditText) v).setText(text);
                return true;
            }
            case "tap": {
                View v = find(arg, false);
                if (v == null) return hint("nothing showing \"" + arg + "\"");
                // Climbs from the matched text view through its parents to the first clickable
                // one, so tapping the label inside a clickable row clicks the row.
                for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                    if (p.isClickable() || p.hasOnClickListeners()) {
                        if (!p.isEnabled()) return hint("\"" + arg + "\" is disabled");
                        p.performClick();
                        return true;
                    }
                    // A view that is not clickable but sits directly in an AdapterView is a list
                    // row, and is clicked as an item at its own position and id.
                    if (p.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) p.getParent();
                        int pos = list.getPositionForView(p);
                        list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                        return true;
                    }
                }
                // Reached when nothing from the view up to the top of the tree was clickable or a
                // list row.
                return hint("\"" + arg + "\" is not clickable");
            }
            case "button": {
                if (!(d instanceof AlertDialog)) return hint("no dialog with buttons");
                // Tries the positive, negative and neutral buttons in that order, ignoring hidden
                // ones and case, so "button ok" matches a button labelled "OK".
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button b = ((AlertDialog) d).getButton(which);
                    if (b != null && b.getVisibility() == View.VISIBLE && b.getText().toString().equalsIgnoreCase(arg)) {
                        b.performClick();
                        return true;
                    }
                }
                return hint("the dialog has no button \"" + arg + "\"");
            }
            case "item": {
                Adapter items = items(d);
                // items is null unless the dialog shows a list, and the match is against each
                // item's String.valueOf, exactly.
                for (int i = 0; items != null && i < items.getCount(); i++) {
                    if (String.valueOf(items.getItem(i)).equals(arg)) {
                        // The cast holds because items returns a non-null adapter only for an
                        // AlertDialog.
                        shadowOf((AlertDialog) d).clickOnItem(i);
                        return true;
                    }
                }
                return hint("no dialog item \"" + arg + "\"");
            }
            case "menu": {
                // menuOf rebuilds the menu through the activity's own callbacks, so a hidden or
                // missing item is reported as absent.
                RoboMenuItem item = menuOf(a).findMenuItem(arg);
                if (item == null || !item.isVisible()) return hint("no menu item \"" + arg + "\"");
                // The activity's own selection handler runs first; the item's click listener runs
                // only when the activity does not handle the selection.
                if (!a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)) item.click();
                return true;
            }
            case "back":
                // A showing dialog takes back before the activity behind it does.
                if (d != null) d.onBackPressed();
                else a.onBackPressed();
                return true;
            case "result": {
                // "result ok code=7" gives parts ["ok", "code=7"], which becomes a data Intent
                // with the string extra code = "7".
                String[] parts = arg.split("\\s+");
                if (!parts[0].equals("ok") && !parts[0].equals("cancel")) return hint("result ok|cancel [key=value ...]");
                if (waiting.isEmpty()) return hint("no screen is waiting for a result");
                // Waiting screens are answered oldest first.
                Screen w = waiting.remove(0);
                Intent data = null;
                for (int i = 1; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    // Tokens without '=' are skipped rather than rejected.
                    if (eq < 0) continue;
                    if (data == null) data = new Intent();
                    data.putExtra(parts[i].substring(0, eq), parts[i].substring(eq + 1));
                }
                boolean ok = parts[0].equals("ok");
                // ok always delivers a data Intent, empty if no pairs were given; cancel without
                // pairs delivers null.
                if (ok && data == null) data = new Intent();
                shadowOf(w.caller).receiveResult(w.req.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                // The caller's controller was paused when it began waiting; it is resumed only if
                // that caller is the front activity again.
                if (w.caller == a) w.c.resume();
                return true;
            }
            case "open": {
                // A view intent for the given URI, sent explicitly to the launcher activity.
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setComponent(launcher);
                // singleTask: an open launcher activity is brought forward and gets onNewIntent.
                for (int i = 0; i < stack.size(); i++) {
                    // Finds the lowest stack entry that is the launcher activity.
                    if (stack.get(i).c.get().getComponentName().equals(launcher)) {
                        Screen top = stack.get(stack.size() - 1);
                        // Pauses the front, destroys every screen above the launcher's entry,
                        // hands it the intent, then resumes it, restarting it first when it had
                        // been stopped under other screens.
                        top.c.pause();
                        while (stack.size() > i + 1) stack.remove(stack.size() - 1).c.stop().destroy();
                        stack.get(i).c.newIntent(view);
                        if (stack.get(i) == top) top.c.resume();
                        else stack.get(i).c.restart().resume();
                        return true;
                    }
                }
                // With no launcher activity on the stack, the view intent starts a new one on top.
                push(view, null, null);
                return true;
            }
            case "shot": {
                View root = a.getWindow().getDecorView();
                // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws when
                // either side is zero.
                Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                root.draw(canvas);
                if (d != null) {
                    View dv = d.getWindow().getDecorView();
                    canvas.drawColor(0x99000000);
                    // Centers the dialog over the screen: a 1080-wide screen and a 900-wide dialog
                    // give an x offset of (1080 - 900) / 2 = 90.
                    canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
                    dv.draw(canvas);
                }
                try (FileOutputStream out = new FileOutputStream(arg)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + arg + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
                // Returns false so no settle or reprint follows, only the saved line.
                return false;
            }
            default:
                return hint("unknown step; one of: type, tap, button, item, menu, back, result, open, shot, quit");
        }
    }

    /**
     * Prints the message after "? " and returns false, so cases can end with return hint(...) and
     * start skips settle and show.
     */
    private boolean hint(String s) {
        System.out.println("? " + s);
        return false;
    }

    private Activity front() {
        // Throws when the stack is empty; callers run only while it holds an activity.
        return stack.get(stack.size() - 1).c.get();
    }

    /** The showing dialog of the front activity, latest first. */
    private Dialog dialog() {
        // Robolectric lists the dialogs in the order they were shown, so walking backwards finds
        // the newest first.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            // A showing dialog counts if it belongs to the front activity, or to no activity at
            // all; a dialog tied to another activity on the stack is passed over.
            if (d.isShowing() && (!(c instanceof Activity) || c == front())) return d;
        }
        return null;
    }

    private Adapter items(Dialog d) {
        // Only an AlertDialog built with a list has a list view; any other dialog gives null.
        boolean list = d instanceof AlertDialog && ((AlertDialog) d).getListView() != null;
        return list ? ((AlertDialog) d).getListView().getAdapter() : null;
    }

    private RoboMenu menuOf(Activity a) {
        // A fresh menu is built on every call and filled by the activity's create and prepare
        // callbacks, so it reflects the current state and nothing is kept between calls.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Builds and resumes the activity for the intent on top of the stack. */
    private void push(Intent intent, IntentForResult req, Activity caller) throws Exception {
        // The intent must name an explicit component; its class is loaded by name and must extend
        // Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Pause the screen below, set up the new one through create, start and resume, then stop
        // the one below, matching the order the platform uses.
        if (below != null) below.c.pause();
        stack.add(new Screen(Robolectric.buildActivity(cls, intent), req, caller));
        stack.get(stack.size() - 1).c.setup();
        if (below != null) below.c.stop();
    }

    /** Idles the main looper (letting background threads post), then follows starts and finishes. */
    private void settle() throws Exception {
        // Rounds repeat while the last one saw a start or finish, since handling one can lead to
        // another, and stop after 20 rounds or when the stack empties.
        boolean changed = true;
        for (int round = 0; changed && round < 20 && !stack.isEmpty(); round++) {
            for (int i = 0; i < 5; i++) {
                // Five 100 ms slices of looper time, with short real sleeps between them so
                // background threads get to post work to the main looper.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            changed = false;
            IntentForResult started;
            // Each start is recorded in both the for-result list and the plain list, so the
            // matching plain entry is drained alongside to keep the two in step.
            while ((started = shadowOf(front()).getNextStartedActivityForResult()) != null) {
                shadowOf(front()).getNextStartedActivity(); // the same start, from the other list
                changed = true;
                Activity caller = front();
                // A request code below zero marks a plain startActivity, which owes no result.
                IntentForResult req = started.requestCode >= 0 ? started : null;
                Intent intent = started.intent;
                // Only starts that name a component in this app's package are built; implicit
                // intents have no component and go to the outside branches.
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(caller.getPackageName())) {
                    push(intent, req, caller);
                } else if (req != null) {
                    System.out.println("(waiting for a result from outside the app: " + intent + "; answer with: result ok|cancel)");
                    // The caller's screen stays on the stack, paused, until a result command
                    // answers it.
                    waiting.add(new Screen(stack.get(stack.size() - 1).c, req, caller));
                    stack.get(stack.size() - 1).c.pause();
                } else {
                    System.out.println("(opens outside the app: " + intent + ")");
                }
            }
            // Scanning from the top down means removing entry i does not shift the entries still
            // to be checked.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen s = stack.get(i);
                if (!s.c.get().isFinishing()) continue;
                changed = true;
                boolean wasFront = i == stack.size() - 1;
                stack.remove(i);
                // Follows the platform order: pause the finishing front, hand its result to the
                // caller, restart and resume the new front, then stop and destroy the finished
                // screen.
                if (wasFront) s.c.pause();
                if (s.req != null) shadowOf(s.caller).receiveResult(s.req.intent,
                        shadowOf(s.c.get()).getResultCode(), shadowOf(s.c.get()).getResultIntent());
                if (wasFront && !stack.isEmpty()) stack.get(stack.size() - 1).c.restart().resume();
                if (wasFront) s.c.stop();
                s.c.destroy();
            }
        }
    }

    /** Prints the front screen: its texts, fields, buttons, menu, any dialog and a new toast. */
    private void show() {
        Activity a = front();
        System.out.println("== " + a.getClass().getSimpleName() + " ==");
        // Prints the whole view tree of the activity's window, starting from the decor view.
        print(a.getWindow().getDecorView());
        List<String> titles = new ArrayList<>();
        RoboMenu menu = menuOf(a);
        for (int i = 0; i < menu.size(); i++) {
            // Hidden menu items are left out, the same rule the menu command applies.
            if (menu.getItem(i).isVisible()) titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        if (!titles.isEmpty()) System.out.println("  menu: " + String.join(", ", titles));
        Dialog d = dialog();
        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            System.out.println("  -- dialog: " + shadowOf(ad).getTitle() + " --");
            CharSequence message = shadowOf(ad).getMessage();
            if (message != null && message.length() > 0) System.out.println("  " + message);
            Adapter items = items(d);
            for (int i = 0; items != null && i < items.getCount(); i++) System.out.println("  item: " + items.getItem(i));
            // A custom view set on the dialog is printed after its list items and before its
            // buttons.
            if (shadowOf(ad).getView() != null) print(shadowOf(ad).getView());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button b = ad.getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) System.out.println("  button: " + b.getText());
            }
        } else if (d != null) {
            System.out.println("  -- dialog --");
            print(d.getWindow().getDecorView());
        }
        Toast t = ShadowToast.getLatestToast();
        // Compared by identity with lastToast, so a toast is printed only on the first show after
        // it appears.
        if (t != null && t != lastToast) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        lastToast = t;
        if (!waiting.isEmpty()) System.out.println("  (waiting for: result ok|cancel)");
    }

    private void print(View v) {
        // Views that are not visible are skipped along with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            // A field whose input type has the password variation bits set prints one '*' per
            // character, showing the length but not the text.
            boolean secret = (e.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
            String text = secret ? e.getText().toString().replaceAll(".", "*") : e.getText().toString();
            System.out.println("  field [" + e.getHint() + "]: " + text);
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Continuation lines of multi-line text are indented under the first line.
            String text = ((TextView) v).getText().toString().replace("\n", "\n    ");
            // Buttons are bracketed, and disabled ones are marked, so they stand apart from plain
            // text.
            if (v instanceof Button) text = "[" + text + "]" + (v.isEnabled() ? "" : " (disabled)");
            System.out.println("  " + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    /** The first visible view whose text (or an EditText's hint) is s: the dialog first, then the screen. */
    private View find(String s, boolean byHint) {
        Dialog d = dialog();
        // The showing dialog is searched before the screen behind it.
        View v = d != null ? find(d.getWindow().getDecorView(), s, byHint) : null;
        return v != null ? v : find(front().getWindow().getDecorView(), s, byHint);
    }

    private View find(View v, String s, boolean byHint) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matching is exact, and the search goes depth first, parent before children;
        // String.valueOf turns a missing hint into "null".
        if (byHint && v instanceof EditText && s.equals(String.valueOf(((EditText) v).getHint()))) return v;
        if (!byHint && v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), s, byHint);
                if (found != null) return found;
            }
        }
        return null;
    }
}
