/*
 * Exercises app-wide jobs under Robolectric: an invite link carried through sign-in to the
 * inviter's profile and then the feed, the app lock gate, and crash reports shown on the next
 * screen. It also covers image download and saving in the viewer, group chat rows and the file
 * content provider. setUp clears Firestore, signs out and relocks the session so tests share no
 * state. Views are found by walking the hierarchy by text, hint or class, and the viewer's status
 * text is reached by its fixed position in the layout.
 */
package com.ralrivik.social.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralrivik.social.RepoTestSupport;
import com.ralrivik.social.data.MediaFileProvider;
import com.ralrivik.social.data.model.GroupMessage;
import com.ralrivik.social.data.model.User;
import com.ralrivik.social.ui.AuthActivity;
import com.ralrivik.social.ui.FeedActivity;
import com.ralrivik.social.ui.GroupMessageAdapter;
import com.ralrivik.social.ui.ImageViewerActivity;
import com.ralrivik.social.ui.LockActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {

    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FirebaseFirestore.getInstance().clearPersistence();
        FirebaseAuth.getInstance().signOut();
        // sessionUnlocked is static, so an unlock from one test would otherwise let the next skip
        // the lock screen.
        LockManager.sessionUnlocked = false;
    }

    @Test public void joinLinkAtLaunchOpensInviterProfileAfterSignInThenFeed() {
        User ann = RepoTestSupport.signUp("Ann");
        // Each sign-up is followed by sign-out so the launch shows the sign-in form and Bob signs
        // in by email and password.
        FirebaseAuth.getInstance().signOut();
        String bob = RepoTestSupport.email("Bob");
        RepoTestSupport.signUp("Bob", bob);
        FirebaseAuth.getInstance().signOut();

        // The link carries Ann's invite code and is the activity's launch intent, as when the app
        // is opened from the link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("empiresocial://join/" + ann.inviteCode));
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class, link).setup().get();
        ((EditText) find(a.getWindow().getDecorView(), "Email address")).setText(bob);
        ((EditText) find(a.getWindow().getDecorView(), "Password (min 6 characters)")).setText("secret1");
        find(a.getWindow().getDecorView(), "Sign In").performClick();
        // After sign-in the invite opens Ann's profile in a dialog instead of moving on; following
        // her there updates the button and count in place, and no activity starts while the dialog
        // is up.
        ShadowLooper.idleMainLooper();

        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        View body = d.getWindow().getDecorView();
        assertNotNull(find(body, "Ann"));
        assertNotNull(find(body, "@" + ann.handle));
        find(body, "Follow").performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(body, "Following ✓"));
        assertNotNull(find(body, "1 followers"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Only closing the profile dialog moves on to the feed.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(FeedActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void appLockGatesScreensUntilUnlockedAndCancelClosesThem() {
        // With the lock on and the session locked, opening the viewer first starts LockActivity; a
        // cancelled result finishes the viewer behind it.
        LockManager.setEnabled(app, true);
        ImageViewerActivity v = Robolectric.buildActivity(ImageViewerActivity.class, viewer("p0", null)).setup().get();
        Intent lock = shadowOf(v).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        shadowOf(v).receiveResult(lock, Activity.RESULT_CANCELED, null);
        assertTrue(v.isFinishing());

        // Once the session is unlocked the same screen starts nothing.
        LockManager.sessionUnlocked = true;
        ImageViewerActivity w = Robolectric.buildActivity(ImageViewerActivity.class, viewer("p0", null)).setup().get();
        assertNull(shadowOf(w).getNextStartedActivity());
    }

    @Test public void recordedCrashShowsOnceOnNextResume() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] chained = new Throwable[1];
        // A recording handler is installed first so the test can see that CrashReporter passes the
        // exception on to the handler it replaced; finally restores the original.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained[0] = e);
        try {
            CrashReporter.install(app);
            // The diagnostic line is expected in the same report as the crash.
            CrashReporter.appendDiagnostic(app, "google-signin ApiException code=10");
            final RuntimeException boom = new IllegalStateException("boom in feed");
            Thread t = new Thread(() -> { throw boom; });
            t.start();
            // join waits until the thread has died, by which time its uncaught exception has gone
            // through the handlers.
            t.join();
            assertSame(boom, chained[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }

        // The next resumed screen shows the recorded crash with its diagnostic; a second screen
        // adds nothing, so only one dialog is shown in all.
        Robolectric.buildActivity(ImageViewerActivity.class, viewer("p0", null)).setup();
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(msg.contains("boom in feed"));
        assertTrue(msg.contains("code=10"));
        Robolectric.buildActivity(ImageViewerActivity.class, viewer("p0", null)).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test public void imageViewerDownloadsWithProgressSavesAndRemembers() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free port, read back through getAddress; the server
        // answers with the bytes of an 8 by 8 PNG.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", ex -> {
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
            ImageViewerActivity a = Robolectric.buildActivity(ImageViewerActivity.class, viewer("p1", url)).setup().get();
            TextView status = status(a);
            // The download runs off the main thread and posts updates, so this polls up to 100
            // times 50 ms, about five seconds, idling the looper each time until the status hides.
            for (int i = 0; i < 100 && status.getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(View.GONE, status.getVisibility());
            assertEquals("Downloading… 100%", status.getText().toString());
            // The saved copy is recorded under the post id with kind img and points into
            // MediaStore; its bytes must match what the server sent.
            String saved = MediaStoreHelper.getLocal(a, "p1", "img");
            assertTrue(saved.startsWith("content://media/"));
            assertTrue(Arrays.equals(bytes, readAll(app.getContentResolver().openInputStream(Uri.parse(saved)))));
            // The image sits before the status text in the same FrameLayout, and a BitmapDrawable
            // shows the download was displayed as well as stored.
            ImageView image = (ImageView) ((FrameLayout) status.getParent()).getChildAt(0);
            assertTrue(image.getDrawable() instanceof BitmapDrawable);
        } finally {
            server.stop(0);
        }

        // With no URL and nothing saved for p2, the viewer only explains where the picture is.
        ImageViewerActivity none = Robolectric.buildActivity(ImageViewerActivity.class, viewer("p2", null)).setup().get();
        assertEquals("This picture is only saved on the sender's phone.", status(none).getText().toString());
    }

    @Test public void groupAdapterRendersMineAndOthersWithImageVoiceAndFileRows() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File doc = new File(MediaStoreHelper.docsDir(host), "notes.txt");
        try (FileOutputStream o = new FileOutputStream(doc)) { o.write("hello".getBytes()); }
        long now = System.currentTimeMillis();
        GroupMessage mine = new GroupMessage("m1", "g1", "me", "Me", "hi all", null, null,
                null, doc.getAbsolutePath(), "notes.txt", 5, "text/plain", null, null, 0, now);
        // Ann's own local paths name a file that happens to exist here too: this device ignores them.
        GroupMessage theirs = new GroupMessage("m2", "g1", "u2", "Ann", "", "http://127.0.0.1:9/x.jpg", doc.getPath(),
                null, null, null, 0, null, "http://127.0.0.1:9/v.m4a", doc.getPath(), 7, now);
        // The second argument is this device's user id; the row whose sender is me shows no name.
        GroupMessageAdapter ad = new GroupMessageAdapter(host, "me");
        ad.setMessages(Arrays.asList(mine, theirs));

        View r0 = ad.getView(0, null, null);
        View r1 = ad.getView(1, null, null);
        assertNull(find(r0, "Me"));
        assertNotNull(find(r0, "hi all"));
        assertNotNull(find(r0, "just now"));
        assertNotNull(find(r1, "Ann"));
        assertNotNull(find(r1, "▶ Voice note"));

        // The image view's tag holds the remote URL being loaded, not Ann's local path.
        assertEquals("http://127.0.0.1:9/x.jpg", find(r1, ImageView.class).getTag());
        // With no usable local copy, tapping the voice note starts a download and relabels its
        // button.
        find(r1, "▶ Voice note").performClick();
        assertNotNull(find(r1, "⬇ Downloading…"));

        find(r1, ImageView.class).performClick();
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/x.jpg", view.getStringExtra(ImageViewerActivity.EXTRA_IMAGE_URL));

        // The own file row opens through a chooser wrapping a view intent whose data is a
        // MediaFileProvider content URI under the files root, not a file path; reading it gives
        // back the written text.
        find(r0, "📎 notes.txt").performClick();
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.ralrivik.social.files/files/docs/notes.txt"), open.getData());
        assertEquals("hello", new String(readAll(host.getContentResolver().openInputStream(open.getData()))));
    }

    @Test public void mediaFileProviderServesItsUrisReadOnly() throws Exception {
        // The file lies under the cache directory, which the provider maps to the cache root of
        // its URIs.
        File f = new File(app.getCacheDir(), "voice/clip.m4a");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[] { 1, 2, 3 }); }
        Uri uri = MediaFileProvider.uriForFile(app, f);
        assertEquals("content://com.ralrivik.social.files/cache/voice/clip.m4a", uri.toString());
        assertEquals(3, readAll(app.getContentResolver().openInputStream(uri)).length);
        // Queries return a row with the file name in column 0 and its size in bytes in column 1.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("clip.m4a", c.getString(0));
            assertEquals(3, c.getLong(1));
        }
        // Writing is refused with SecurityException and deletion is unsupported; a file outside
        // the served directories, such as one under shared_prefs, gets no URI at all.
        assertThrows(SecurityException.class, () -> app.getContentResolver().openOutputStream(uri));
        assertThrows(UnsupportedOperationException.class, () -> app.getContentResolver().delete(uri, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> MediaFileProvider.uriForFile(app, new File(app.getFilesDir().getParentFile(), "shared_prefs/x.xml")));
    }

    // ---------------------------------------------------------------- helpers

    private Intent viewer(String postId, String url) {
        // A null url is stored as a null extra, which the viewer handles as having no remote copy.
        return new Intent(app, ImageViewerActivity.class)
                .putExtra(ImageViewerActivity.EXTRA_POST_ID, postId)
                .putExtra(ImageViewerActivity.EXTRA_IMAGE_URL, url);
    }

    /**
     * Relies on the viewer's layout: a FrameLayout as the content root's first child, with the
     * image at index 0 and the status text at index 1; another layout breaks the cast or returns
     * the wrong view.
     */
    private static TextView status(Activity a) {
        FrameLayout root = (FrameLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) root.getChildAt(1);
    }

    /** First view whose text or hint starts with s. */
    private static View find(View v, String s) {
        // Depth first, parent before children, first hit wins; text matches as a prefix, so "1
        // followers" also finds a longer label, while a hint must equal s exactly.
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().toString().startsWith(s) || (t.getHint() != null && t.getHint().toString().equals(s))) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static View find(View v, Class<?> type) {
        // Returns v itself when it matches, so the first view of the type in depth-first order
        // wins, such as the first ImageView in a row.
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Reads in 4 KB chunks to end of stream and closes the stream it was given, so callers pass
     * freshly opened streams.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = s.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
