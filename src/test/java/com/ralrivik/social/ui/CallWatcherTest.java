/*
 * Checks that CallWatcher, once started for the signed-in user, turns an incoming call document
 * into an alert dialog after a screen is resumed. It also checks that the dialog's buttons update
 * that call in Firestore. CallRepository creates the calls, and the started() callback records the
 * new call's id in room. call() then rereads calls/{id} to read status and participants. Queued
 * listeners are run with FeedTest.idle.
 */
package com.ralrivik.social.ui;

import static com.ralrivik.social.ui.FeedTest.idle;
import static com.ralrivik.social.RepoTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralrivik.social.data.CallWatcher;
import com.ralrivik.social.data.model.User;
import com.ralrivik.social.data.repository.CallRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallWatcherTest {

    /**
     * A one-slot array so the anonymous callback can write to it. It holds the call id from
     * onCreated, not the room URL.
     */
    private final String[] room = new String[1];

    @Before
    public void clearStore() {
        FirebaseFirestore.getInstance().clearPersistence();
    }

    private CallRepository.StartCallCallback started() {
        return new CallRepository.StartCallCallback() {
            @Override public void onCreated(String callId, String roomUrl) { room[0] = callId; }
            // A failed call creation fails the test at once instead of leaving room empty.
            @Override public void onError(String m) { throw new AssertionError(m); }
        };
    }

    /**
     * Reads calls/{callId} once; the snapshot is null if the read has not completed by the time
     * idle returns.
     */
    private static DocumentSnapshot call(String callId) {
        final DocumentSnapshot[] out = new DocumentSnapshot[1];
        FirebaseFirestore.getInstance().collection("calls").document(callId).get()
                .addOnSuccessListener(d -> out[0] = d);
        idle();
        return out[0];
    }

    @Test
    public void callRingsSignedInUserOnceAScreenIsInFrontAndDeclineSetsStatus() {
        User caller = signUp("Carla");
        User dan = signUp("Dan");
        // The returning-user path of the sign-in screen starts the watch and leaves for the feed
        // from onCreate, so no screen is in front yet.
        Robolectric.buildActivity(AuthActivity.class).create();
        idle();

        new CallRepository().startCall(caller, dan.id, CallRepository.TYPE_VIDEO, started());
        idle();
        // No screen resumed since the watch started: the call waits.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Robolectric.buildActivity(FeedActivity.class).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        assertEquals("Carla is calling you — video call", shadowOf(d).getMessage().toString());

        // The negative button declines, and the call's status becomes "declined".
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("declined", call(room[0]).getString("status"));
    }

    @Test
    public void answeringAGroupInviteJoinsClearsTheInviteAndOpensTheRoom() {
        User host = signUp("Hana");
        User me = signUp("Ivo");
        Application app = RuntimeEnvironment.getApplication();
        // Here the watch starts directly with the application context, and a feed is resumed
        // before the call, so the dialog can show at once.
        CallWatcher.start(app, me.id);
        Robolectric.buildActivity(FeedActivity.class).setup();

        // The invite lists both users, so the watcher for me reports a group call.
        new CallRepository().startGroupCall(host, "g1", "Book club",
                Arrays.asList(host.id, me.id), CallRepository.TYPE_VOICE, started());
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hana started a voice call in Book club", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        DocumentSnapshot doc = call(room[0]);
        // Answering moves me from inviteIds into participantIds.
        assertTrue(((List<?>) doc.get("participantIds")).contains(me.id));
        assertFalse(((List<?>) doc.get("inviteIds")).contains(me.id));
        // The room is opened from the application context as an ACTION_VIEW on the call's roomUrl.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(doc.getString("roomUrl"), open.getData().toString());
    }
}
