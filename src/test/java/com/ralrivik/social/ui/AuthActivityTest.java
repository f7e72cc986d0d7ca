/*
 * Drives AuthActivity under Robolectric. The tests find widgets by their visible text or hint,
 * type into them and click them, then check the toast, the next started activity and the Firestore
 * documents left behind. The helpers texts and view walk the window's view tree. tap idles the
 * main looper after each click, so sign-in and Firestore callbacks have run before anything is
 * asserted. Each test begins with a cleared Firestore and no signed-in user, which reset sets up.
 * Most tests then open the screen through start.
 */
package com.ralrivik.social.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralrivik.social.RepoTestSupport;
import com.ralrivik.social.data.model.User;
import com.ralrivik.social.data.repository.AuthRepository;
import com.ralrivik.social.util.JoinLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Start, create account, sign in, Google sign-in and the returning user, through AuthActivity. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Before
    public void reset() {
        // Clearing stored documents and signing out before each test keeps accounts and profiles
        // from one test out of the next.
        FirebaseFirestore.getInstance().clearPersistence();
        // signOut needs an activity, so a throwaway one is built just for that call.
        new AuthRepository().signOut(Robolectric.buildActivity(Activity.class).get());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects TextViews depth-first. EditText is a TextView, so input fields are included too.
     */
    static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        // A view that is not VISIBLE is dropped together with its whole subtree. Hidden fields,
        // such as the display-name field in sign-in mode, are therefore never found.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /**
     * Returns the first visible TextView whose text equals textOrHint, or an EditText whose hint
     * does. It returns null when nothing matches, which tests use to assert that something is
     * absent. Matching is exact, so "Sign In" does not match "Have an account? Sign in".
     */
    static TextView view(Activity a, String textOrHint) {
        for (TextView t : texts(a.getWindow().getDecorView())) {
            if (textOrHint.equals(t.getText().toString())
                    || (t instanceof EditText && t.getHint() != null && textOrHint.equals(t.getHint().toString()))) return t;
        }
        return null;
    }

    /**
     * There is no null check. A hint that is not on screen throws NullPointerException, so the
     * test fails at the missing field.
     */
    private static void type(Activity a, String hint, String text) { view(a, hint).setText(text); }

    private static void tap(Activity a, String text) {
        view(a, text).performClick();
        // Runs work the click posted, such as auth results, before the next lookup sees the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    private static AuthActivity start() {
        // setup() takes the activity through create, start and resume, so its layout exists and
        // can be searched.
        return Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    /**
     * The display name is left empty when registering. The mode switch comes first so the typed
     * values land in the fields that mode shows.
     */
    private static void submit(Activity a, boolean register, String email, String password) {
        if (register) tap(a, "New here? Create an account");
        type(a, "Email address", email);
        type(a, "Password (min 6 characters)", password);
        tap(a, register ? "Create Account" : "Sign In");
    }

    /**
     * Checks three signs of a finished sign-in: the welcome toast naming the user, FeedActivity as
     * the next started activity, and this screen finishing.
     */
    private static void assertLandedOnFeed(Activity a, String name) {
        assertEquals("Welcome, " + name + "!", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FeedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void startShowsTheSignInForm() {
        AuthActivity a = start();
        for (String s : new String[] {"EMPIRE", "Email address", "Password (min 6 characters)", "Sign In",
                "New here? Create an account", "Continue with Google"}) {
            assertNotNull(s, view(a, s));
        }
        // In sign-in mode the name field is not visible, so view skips it and returns null.
        assertNull("name field shows only when registering", view(a, "Display name (for new accounts)"));
    }

    @Test
    public void createAccountMakesTheProfileWithWelcomeBonusAndOpensTheFeed() {
        AuthActivity a = start();
        tap(a, "New here? Create an account");
        type(a, "Display name (for new accounts)", "Ann Lee");
        type(a, "Email address", RepoTestSupport.email("Ann"));
        type(a, "Password (min 6 characters)", "secret1");
        tap(a, "Create Account");
        // Passing "Ann Lee" confirms the toast uses the typed display name rather than the email.
        assertLandedOnFeed(a, "Ann Lee");

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DocumentSnapshot doc = RepoTestSupport.doc("users/" + uid);
        assertEquals("Ann Lee", doc.getString("displayName"));
        assertEquals(Long.valueOf(100), doc.getLong("coinBalance"));
        // The invite code is derived from the new uid by JoinLink.inviteCodeFor.
        assertEquals(JoinLink.inviteCodeFor(uid), doc.getString("inviteCode"));
        // The ledger lives at coinTransactions/{uid}/entries. Exactly one bonus entry of 100
        // matches the starting balance.
        List<DocumentSnapshot> ledger = RepoTestSupport.query(FirebaseFirestore.getInstance()
                .collection("coinTransactions").document(uid).collection("entries"));
        assertEquals(1, ledger.size());
        assertEquals("bonus", ledger.get(0).getString("type"));
        assertEquals(Long.valueOf(100), ledger.get(0).getLong("amount"));
    }

    @Test
    public void badEmailOrShortPasswordIsRefused() {
        AuthActivity a = start();
        // "12345" has five characters, one short of the six the form requires, so the form's own
        // message appears.
        submit(a, true, RepoTestSupport.email("Ann"), "12345");
        assertNotNull(view(a, "Enter a valid email and a password of 6+ characters."));
        // Passes the form's own check but not the sign-in service's.
        type(a, "Password (min 6 characters)", "secret1");
        type(a, "Email address", "ann@example");
        tap(a, "Create Account");
        assertNotNull(view(a, "That email address looks invalid."));
        // Neither attempt created an account, so there is still no current user.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signInGivesFriendlyErrorsThenLandsOnTheFeed() {
        String bo = RepoTestSupport.email("Bo");
        RepoTestSupport.signUp("Bo", bo);
        // Signing out makes the activity show the form; a signed-in user would go straight to the
        // feed, as the last test shows.
        new AuthRepository().signOut(Robolectric.buildActivity(Activity.class).get());

        AuthActivity a = start();
        // Each failed submit leaves the same screen usable, so the three attempts run one after
        // another on one activity.
        submit(a, false, bo, "wrong-password");
        assertNotNull(view(a, "Wrong email or password."));
        submit(a, false, "nobody@example.com", "secret1");
        assertNotNull(view(a, "No account found for that email — create one first."));
        // The test expects "secret1" to be the password of the account created by signUp.
        submit(a, false, bo, "secret1");
        assertLandedOnFeed(a, "Bo");
    }

    @Test
    public void aSecondAccountWithTheSameEmailIsRefused() {
        String bo = RepoTestSupport.email("Bo");
        RepoTestSupport.signUp("Bo", bo);
        new AuthRepository().signOut(Robolectric.buildActivity(Activity.class).get());
        AuthActivity a = start();
        // Registering an email that already has an account is refused with a message pointing to
        // sign-in.
        submit(a, true, bo, "secret1");
        assertNotNull(view(a, "That email is already registered — sign in instead."));
        // The rebuilt form stays in create-account mode; switching back signs in.
        assertNotNull(view(a, "Display name (for new accounts)"));
        assertNotNull(view(a, "Create Account"));
        assertNull(view(a, "Sign In"));
        tap(a, "Have an account? Sign in");
        submit(a, false, bo, "secret1");
        assertLandedOnFeed(a, "Bo");
    }

    @Test
    public void googleResultWithATokenSignsInAndOpensTheFeed() {
        String gina = RepoTestSupport.email("Gina");
        AuthActivity a = start();
        tap(a, "Continue with Google");
        // The Google button starts an activity for result. The test captures that request and
        // answers it directly.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, asked.intent.getAction());

        // The reply carries the ID token, email and display name as the sign-in library's extras;
        // the token is what leads to a Firebase sign-in.
        Intent data = new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "token-" + gina)
                .putExtra(GoogleSignIn.EXTRA_EMAIL, gina)
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Gina");
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, data);
        // The credential sign-in completes asynchronously, so the looper must run before the feed
        // checks.
        ShadowLooper.idleMainLooper();
        assertLandedOnFeed(a, "Gina");
        // The Firebase user's email comes from EXTRA_EMAIL in the reply.
        assertEquals(gina, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void googleCancelAndMissingTokenSayCancelledAndLogTheCode() {
        AuthActivity a = start();
        tap(a, "Continue with Google");
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // A cancelled result with no data shows the cancelled message.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(view(a, "Google sign-in cancelled."));

        tap(a, "Continue with Google");
        // The second result reuses the first request's intent. An OK result with no token is
        // reported the same way as a cancel.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertNotNull(view(a, "Google sign-in cancelled."));
        // After the failure the Google button is enabled again, so the user can retry.
        assertTrue(view(a, "Continue with Google").isEnabled());
        // Diagnostics are kept in the "empire_social_crash" preferences under "diagnostics". The
        // empty default makes a missing entry fail the contains check, with the log shown as the
        // message.
        String log = RuntimeEnvironment.getApplication()
                .getSharedPreferences("empire_social_crash", Context.MODE_PRIVATE).getString("diagnostics", "");
        assertTrue(log, log.contains("google-signin ApiException code=12501"));
    }

    @Test
    public void aReturningUserIsWelcomedBackAndLandsOnTheFeed() {
        User bo = RepoTestSupport.signUp("Bo");
        // Only create() runs here, because the returning-user path acts in onCreate.
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).create().get();
        // The greeting is checked before idling; idling lets the screen move on to the feed.
        assertNotNull(view(a, "Welcome back…"));
        ShadowLooper.idleMainLooper();
        assertLandedOnFeed(a, bo.name);
    }
}
