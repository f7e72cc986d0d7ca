/*
 * Drives LiveActivity under Robolectric against Firestore, once as the streamer and once as a
 * viewer. Each test first creates a stream with LiveRepository.startStream, whose callback fills
 * streamId and roomUrl. It then opens the activity with those ids and idles the main looper so
 * Firestore work lands before views, dialogs and stored documents are checked.
 */
package com.ralrivik.social.ui;

import static com.ralrivik.social.RepoTestSupport.doc;
import static com.ralrivik.social.RepoTestSupport.query;
import static com.ralrivik.social.RepoTestSupport.signUp;
import static com.ralrivik.social.ui.AuthActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.firestore.FirebaseFirestore;
import com.ralrivik.social.data.model.User;
import com.ralrivik.social.data.repository.LiveRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The live room as host and as viewer. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    /**
     * Set only by startStream's callback and read by open, so a test must call startStream before
     * open.
     */
    private String streamId;
    private String roomUrl;

    /**
     * Clearing persistence keeps stream, user and post documents from one test out of the next;
     * idling flushes pending main-thread work first.
     */
    @Before
    public void clear() {
        FirebaseFirestore.getInstance().clearPersistence();
        ShadowLooper.idleMainLooper();
    }

    private void startStream(User host) {
        new LiveRepository().startStream(host, "Show", new LiveRepository.StreamCallback() {
            @Override public void onStarted(String id, String url) { streamId = id; roomUrl = url; }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        // Idling lets the repository's callback run before streamId and roomUrl are read.
        ShadowLooper.idleMainLooper();
    }

    private ActivityController<LiveActivity> open(boolean host) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
                .putExtra(LiveActivity.EXTRA_STREAM_ID, streamId);
        // Only the host intent carries the room URL and the streamer flag; a viewer gets just the
        // stream id.
        if (host) i.putExtra(LiveActivity.EXTRA_ROOM_URL, roomUrl).putExtra(LiveActivity.EXTRA_IS_STREAMER, true);
        // setup runs create, start and resume; the idle after it lets the activity's Firestore
        // reads deliver before views are checked.
        ActivityController<LiveActivity> c = Robolectric.buildActivity(LiveActivity.class, i).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    private static long coins(User u) {
        // getLong gives a Long that is unboxed here, so a user document with no coinBalance would
        // throw NullPointerException.
        return doc("users/" + u.id).getLong("coinBalance");
    }

    private static void click(int which) {
        // Acts on whichever AlertDialog was shown last, so it must come right after the call that
        // opens the intended dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void hostSeesViewersAndCoinsAndEndsAfterConfirmingBack() {
        User fan = signUp("Fan");
        // Host signs up after Fan so that Host is the signed-in user when the room opens.
        User host = signUp("Host");
        startStream(host);
        LiveActivity a = open(true).get();
        // A direct join raises viewerCount to 1, shown to the host as 1 watching; the Heart gift
        // then shows as 10 coins earned.
        new LiveRepository().joinStream(streamId);
        new LiveRepository().sendGift(streamId, host.id, fan, LiveRepository.Gift.HEART, new LiveRepository.GiftCallback() {
            @Override public void onSent() {}
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        ShadowLooper.idleMainLooper();
        assertNotNull(view(a, "👁 1 watching"));
        assertNotNull(view(a, "   🪙 10 earned"));
        assertNotNull(view(a, "🎁 Fan sent ❤️ Heart"));

        // Back first asks for confirmation. The negative button keeps the room open, and only the
        // positive one finishes it and marks both the stream and the post with its streamId as
        // ended.
        a.onBackPressed();
        assertEquals("Your viewers will see that the stream has ended.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(!a.isFinishing());
        a.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals("ended", doc("live-streams/" + streamId).getString("status"));
        assertEquals("ended", query(FirebaseFirestore.getInstance().collection("posts")
                .whereEqualTo("streamId", streamId)).get(0).getString("streamStatus"));
    }

    @Test
    public void viewerJoinsGiftsRunsOutOfCoinsAndLeaves() {
        User host = signUp("Host");
        startStream(host);
        User fan = signUp("Fan");
        ActivityController<LiveActivity> c = open(false);
        LiveActivity a = c.get();
        assertEquals(Long.valueOf(1), doc("live-streams/" + streamId).getLong("viewerCount"));
        assertNotNull(view(a, "   🪙 100"));

        view(a, "🎁 Send gift").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Star, 50 coins
        ShadowLooper.idleMainLooper();
        // Star costs 50: Fan goes from 100 to 50 and Host from 100 to 150, and the room shows the
        // new balance and the gift line.
        assertEquals(50, coins(fan));
        assertEquals(150, coins(host));
        assertNotNull(view(a, "   🪙 50"));
        assertNotNull(view(a, "🎁 Fan sent ⭐ Star"));
        assertEquals(2, query(FirebaseFirestore.getInstance().collection("coinTransactions")
                .document(host.id).collection("entries")).size());

        view(a, "🎁 Send gift").performClick();
        // Diamond costs 500, more than the 50 left, so no coins move and a dialog offers the coin
        // store instead.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // Diamond, 500 coins
        ShadowLooper.idleMainLooper();
        AlertDialog broke = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not enough coins", shadowOf(broke).getTitle().toString());
        assertEquals(50, coins(fan));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CoinStoreActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Tearing the activity down leaves the stream, taking viewerCount from 1 back to 0.
        c.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(Long.valueOf(0), doc("live-streams/" + streamId).getLong("viewerCount"));
    }

    @Test
    public void aViewerWhoBacksOutBeforeTheRecordLoadsJoinsNothing() {
        User host = signUp("Host");
        startStream(host);
        signUp("Fan");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
                .putExtra(LiveActivity.EXTRA_STREAM_ID, streamId);
        // Destroyed before the looper runs, so the stream record never loads and the count stays
        // at 0 rather than dropping below it.
        Robolectric.buildActivity(LiveActivity.class, i).create().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(Long.valueOf(0), doc("live-streams/" + streamId).getLong("viewerCount"));
    }

    @Test
    public void anEndedStreamSaysSoAndCloses() {
        User host = signUp("Host");
        startStream(host);
        new LiveRepository().endStream(streamId);
        signUp("Fan");
        LiveActivity a = open(false).get();
        assertNotNull(view(a, "📺\n\nThis live video has ended."));
        // Advancing the looper three seconds lets the delayed close run after the ended message.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
    }
}
