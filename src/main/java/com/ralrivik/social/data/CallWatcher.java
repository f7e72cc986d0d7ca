/*
 * Watches incoming 1:1 calls and group-call invites for one user and shows each as a
 * non-cancelable Answer/Decline dialog on whichever activity is resumed. start replaces the two
 * repository listeners and drops queued rings. ring shows a call at once, or queues it in pending
 * when no activity is resumed. The lifecycle tracker sets front on resume and shows the queued
 * rings there, and clears front on pause. All state is static and shared across the process.
 */
package com.ralrivik.social.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.firestore.ListenerRegistration;
import com.ralrivik.social.data.repository.CallRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Rings the signed-in user: each new 1:1 call or group-call invite is shown over the screen in
 * front with Answer / Decline. Started at sign-in; a new start replaces the earlier watch.
 */
public final class CallWatcher {

    private CallWatcher() {}

    /** One ringing call or invite waiting to be shown. */
    private static final class Ring {
        /**
         * group marks a group invite, which fills groupName and is answered through the invite
         * calls rather than a call status.
         */
        String callId, callerName, groupName, roomUrl, type;
        boolean group;
    }

    /**
     * The application the tracker is registered with, kept so a repeat start with the same
     * application does not register it twice.
     */
    private static Application trackedApp;
    /**
     * The resumed activity, or null between a pause and the next resume.
     */
    private static Activity front;
    private static final List<Ring> pending = new ArrayList<>();
    private static ListenerRegistration incomingListener, inviteListener;
    /**
     * The user the current listeners serve; show reads it when a dialog is built.
     */
    private static String watchedUid;

    public static void start(Context context, String uid) {
        Context app = context.getApplicationContext();
        // Registered once per application, to know which screen is in front.
        if (app instanceof Application && app != trackedApp) {
            trackedApp = (Application) app;
            front = null;
            trackedApp.registerActivityLifecycleCallbacks(tracker);
        }
        // Removing the old listeners first, and dropping queued rings, keeps calls for an earlier
        // user from ringing after a switch.
        if (incomingListener != null) incomingListener.remove();
        if (inviteListener != null) inviteListener.remove();
        pending.clear();
        watchedUid = uid;

        CallRepository calls = new CallRepository();
        incomingListener = calls.listenIncoming(uid, (callId, callerId, callerName, roomUrl, type) -> {
            Ring r = new Ring();
            r.callId = callId; r.callerName = callerName; r.roomUrl = roomUrl; r.type = type;
            ring(r);
        });
        inviteListener = calls.listenGroupInvites(uid, (callId, callerName, groupId, groupName, roomUrl, type) -> {
            Ring r = new Ring();
            r.callId = callId; r.callerName = callerName; r.groupName = groupName;
            r.roomUrl = roomUrl; r.type = type; r.group = true;
            ring(r);
        });
    }

    /** Shows the call now, or keeps it until a screen resumes. */
    private static void ring(Ring r) {
        if (front == null) { pending.add(r); return; }
        show(front, r);
    }

    private static void show(Activity activity, final Ring r) {
        // Captured when the dialog is built, so its buttons act for the user watched at that
        // moment.
        final String uid = watchedUid;
        // Any type other than the video constant is shown as a voice call.
        String kind = CallRepository.TYPE_VIDEO.equals(r.type) ? "video" : "voice";
        String message = r.group
                ? r.callerName + " started a " + kind + " call in " + r.groupName
                : r.callerName + " is calling you — " + kind + " call";
        new AlertDialog.Builder(activity)
                .setTitle(r.group ? "📞 Group call" : "📞 Incoming call")
                .setMessage(message)
                // A ringing call is only answered or declined, never dismissed by back.
                .setCancelable(false)
                .setPositiveButton("Answer", (d, w) -> {
                    // Answering a group invite joins the call and clears the invite, while a 1:1
                    // call is marked accepted; both then open the room URL.
                    CallRepository calls = new CallRepository();
                    if (r.group) {
                        calls.joinGroupCall(r.callId, uid);
                        calls.clearGroupInvite(r.callId, uid);
                    } else {
                        calls.setStatus(r.callId, "accepted");
                    }
                    openRoom(activity, r.roomUrl);
                })
                .setNegativeButton("Decline", (d, w) -> {
                    CallRepository calls = new CallRepository();
                    // Declining a group invite only clears it for this user; a 1:1 call is marked
                    // declined.
                    if (r.group) calls.clearGroupInvite(r.callId, uid);
                    else calls.setStatus(r.callId, "declined");
                })
                .show();
    }

    private static void openRoom(Context ctx, String roomUrl) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(roomUrl));
            // NEW_TASK is needed because the start goes through the application context rather
            // than an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.getApplicationContext().startActivity(i);
        } catch (Exception e) {
            Log.w("EmpireSocial", "Call room launch failed", e);
        }
    }

    private static final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityResumed(Activity a) {
            // A screen already closing can't hold the dialog.
            if (a.isFinishing()) return;
            front = a;
            // Calls that rang while no screen was in front show now.
            List<Ring> waiting = new ArrayList<>(pending);
            pending.clear();
            for (Ring r : waiting) show(a, r);
        }
        // Rings that arrive between this pause and the next resume are queued in pending.
        @Override public void onActivityPaused(Activity a) { if (front == a) front = null; }
        @Override public void onActivityCreated(Activity a, Bundle b) {}
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {}
    };
}
