/*
 * UI tests for the feed, the compose screen, going live and the menu actions, plus FeedAdapter's
 * formatting helpers. Users are created with RepoTestSupport.signUp, and activities are built with
 * Robolectric. Widgets are found by text, hint or type with the two find overloads. A list row is
 * built by asking the ListView's adapter for the view at a position. idle is package-visible and
 * is also used by CallWatcherTest.
 */
package com.ralrivik.social.ui;

import static com.ralrivik.social.RepoTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.ralrivik.social.data.model.User;
import com.ralrivik.social.data.repository.AuthRepository;
import com.ralrivik.social.data.repository.FeedRepository;
import com.ralrivik.social.util.LockManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Before
    public void clearStore() {
        FirebaseFirestore.getInstance().clearPersistence();
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    /** First TextView (or EditText, by hint) under root whose text or hint equals s. */
    static TextView find(View root, String s) {
        if (root instanceof TextView) {
            TextView t = (TextView) root;
            if (s.equals(t.getText().toString()) || (t.getHint() != null && s.equals(t.getHint().toString()))) return t;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** First view of the given type under v, depth first. */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static View row(FeedActivity feed, int i) {
        // Builds row i fresh from the adapter with no recycled view, so it reflects the adapter's
        // data whether or not the list has been laid out.
        ListView list = find(feed.getWindow().getDecorView(), ListView.class);
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Opens compose from the menu and checks the started intent targets ComposeActivity. It then
     * starts ComposeActivity with that same intent, so any extras carry over.
     */
    private static ComposeActivity openCompose(FeedActivity feed) {
        shadowOf(feed).clickMenuItem(FeedActivity.MENU_NEW_POST);
        Intent next = shadowOf(feed).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ComposeActivity.class, next).setup().get();
    }

    @Test
    public void feedShowsPostsNewestFirstIncludingOneFromCompose() throws Exception {
        User alice = signUp("Alice");
        // Alice's picture is only on her phone; its path happens to name a file on Bob's too.
        File same = File.createTempFile("pic", ".png");
        new FeedRepository().publishPost("Older post", alice.id, alice.name,
                null, same.getPath(), null, null, null, 0, null, null, null, 0,
                new FeedRepository.PublishCallback() {
                    @Override public void onPublished(String id) {}
                    @Override public void onError(String m) { throw new AssertionError(m); }
                });
        idle();
        // The short pause keeps the compose post that follows later in time than Alice's, which
        // the newest-first order relies on.
        Thread.sleep(5);
        signUp("Bob");
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        idle();
        ComposeActivity compose = openCompose(feed);

        // Blank text is refused and nothing is published.
        find(compose.getWindow().getDecorView(), "Post").performClick();
        idle();
        assertNotNull(find(compose.getWindow().getDecorView(), "Write something first."));
        assertFalse(compose.isFinishing());

        find(compose.getWindow().getDecorView(), "What's on your mind?").setText("Hello empire");
        find(compose.getWindow().getDecorView(), "Post").performClick();
        idle();
        assertEquals("Posted.", ShadowToast.getTextOfLatestToast());
        assertTrue(compose.isFinishing());

        // The open feed got the new post live, on top.
        ListView list = find(feed.getWindow().getDecorView(), ListView.class);
        // The feed opened before composing now lists both posts, without being rebuilt.
        assertEquals(2, list.getAdapter().getCount());
        View top = row(feed, 0);
        assertNotNull(find(top, "Bob"));
        assertNotNull(find(top, "Hello empire"));
        assertNotNull(find(row(feed, 1), "Older post"));
        // The older post's ImageView carries no tag, even though its stored path names a file that
        // exists here.
        assertNull(find(row(feed, 1), ImageView.class).getTag());
    }

    @Test
    public void goLiveUnder100FollowersShowsLockedDialog() {
        signUp("Newbie");
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        ComposeActivity compose = openCompose(feed);
        find(compose.getWindow().getDecorView(), "🔴 Go Live").performClick();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With 0 followers the dialog shows both the progress "0 / 100 followers" and the lock
        // message.
        assertNotNull(find(d.getWindow().getDecorView(), "0 / 100 followers"));
        assertNotNull(find(d.getWindow().getDecorView(),
                "Going live unlocks at 100 followers — you have 0.\nKeep growing your audience!"));
    }

    @Test
    public void goLiveWith100FollowersOpensHostRoomAndLivePostOpensViewer() {
        User star = signUp("Star");
        // followerCount is set straight in Firestore, and idle lets the write land before the feed
        // opens; exactly 100 is enough to unlock.
        FirebaseFirestore.getInstance().collection("users").document(star.id).update("followerCount", 100);
        idle();
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        ComposeActivity compose = openCompose(feed);
        find(compose.getWindow().getDecorView(), "🔴 Go Live").performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(ask.getWindow().getDecorView(), "Stream title")).setText("Midnight show");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent host = shadowOf(compose).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), host.getComponent().getClassName());
        // The host room is opened with EXTRA_IS_STREAMER set to true and the new stream id.
        assertTrue(host.getBooleanExtra(LiveActivity.EXTRA_IS_STREAMER, false));
        String streamId = host.getStringExtra(LiveActivity.EXTRA_STREAM_ID);
        assertTrue(compose.isFinishing());
        LiveActivity room = Robolectric.buildActivity(LiveActivity.class, host).setup().get();
        // The room shows the title with two leading spaces, which the exact-match lookup has to
        // include.
        assertNotNull("the host room shows the typed title", find(room.getWindow().getDecorView(), "  Midnight show"));

        // Another user sees the live post and taps it: the viewer room, stream id only.
        signUp("Fan");
        FeedActivity fanFeed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        idle();
        // The live post is at the top of the fan's feed.
        View live = row(fanFeed, 0);
        assertNotNull(find(live, "Midnight show"));
        ((View) find(live, "🔴 LIVE now").getParent()).performClick();
        Intent viewer = shadowOf(fanFeed).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(streamId, viewer.getStringExtra(LiveActivity.EXTRA_STREAM_ID));
        // The viewer intent carries only the stream id, with no streamer flag.
        assertFalse(viewer.hasExtra(LiveActivity.EXTRA_IS_STREAMER));
    }

    @Test
    public void appLockMenuItemTogglesTheStoredSetting() {
        signUp("Locky");
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        // The check compares against the current value, so it holds whatever LockManager's default
        // is.
        boolean was = LockManager.isEnabled(feed);
        shadowOf(feed).clickMenuItem(FeedActivity.MENU_APP_LOCK);
        assertEquals(!was, LockManager.isEnabled(feed));
    }

    @Test
    public void signOutReturnsToSignInAndFeedThenNeedsSignIn() {
        signUp("Leaver");
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        shadowOf(feed).clickMenuItem(FeedActivity.MENU_SIGN_OUT);
        assertEquals(AuthActivity.class.getName(),
                shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
        assertTrue(feed.isFinishing());
        // Signing out also clears the cached user.
        assertNull(AuthRepository.getCachedUser());

        // A feed opened with no signed-in user finishes itself and sends the user to AuthActivity.
        FeedActivity again = Robolectric.buildActivity(FeedActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(AuthActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void durationAndSizeFormats() {
        // formatDuration takes seconds and writes minutes and zero-padded seconds, so 65 becomes
        // 1:05.
        assertEquals("0:00", FeedAdapter.formatDuration(0));
        assertEquals("1:05", FeedAdapter.formatDuration(65));
        assertEquals("10:00", FeedAdapter.formatDuration(600));
        // formatSize stays in bytes up to 1023. From 1024 it uses one decimal: 1536 / 1024 = 1.5
        // KB, and 2 × 1024 × 1024 = 2097152 bytes is 2.0 MB.
        assertEquals("512 B", FeedAdapter.formatSize(512));
        assertEquals("1023 B", FeedAdapter.formatSize(1023));
        assertEquals("1.0 KB", FeedAdapter.formatSize(1024));
        assertEquals("1.5 KB", FeedAdapter.formatSize(1536));
        assertEquals("2.0 MB", FeedAdapter.formatSize(2 * 1024 * 1024));
    }
}
