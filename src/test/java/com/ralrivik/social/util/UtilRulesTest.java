/*
 * Checks rules in util: how invite links are parsed, the thresholds TimeAgo uses between its
 * formats, and how MediaStoreHelper.downloadToFile handles an HTTP error and a response of unknown
 * length.
 */
package com.ralrivik.social.util;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test public void codeFromIntentOnlyReadsInviteLinks() {
        assertEquals("AB12CD34", JoinLink.codeFromIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("empiresocial://join/AB12CD34"))));
        // Each of these non-matching inputs, a null intent included, yields an empty string rather
        // than null.
        assertEquals("", JoinLink.codeFromIntent(null));
        assertEquals("", JoinLink.codeFromIntent(new Intent(Intent.ACTION_MAIN)));
        assertEquals("", JoinLink.codeFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("empiresocial://join"))));
        assertEquals("", JoinLink.codeFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("empiresocial://live/AB12"))));
        assertEquals("", JoinLink.codeFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/join/AB12"))));
        // inviteCodeFor gives the same code for the same uid and different codes for different
        // uids.
        assertEquals(JoinLink.inviteCodeFor("uid-1"), JoinLink.inviteCodeFor("uid-1"));
        assertNotEquals(JoinLink.inviteCodeFor("uid-1"), JoinLink.inviteCodeFor("uid-2"));
    }

    @Test public void timeAgoBoundaries() {
        long now = System.currentTimeMillis();
        // Each case sits 100 ms or 5 s from a unit boundary, so time passing between now and
        // format cannot push it across.
        long m = 60_000L, h = 60 * m, d = 24 * h;
        assertEquals("just now", TimeAgo.format(now - 50_000));
        assertEquals("1m", TimeAgo.format(now - m - 100));
        // 59 min 55 s is floored to 59m, not rounded up to 1h.
        assertEquals("59m", TimeAgo.format(now - h + 5_000));
        assertEquals("1h", TimeAgo.format(now - h - 100));
        assertEquals("23h", TimeAgo.format(now - d + 5_000));
        assertEquals("1d", TimeAgo.format(now - d - 100));
        assertEquals("6d", TimeAgo.format(now - 7 * d + 5_000));
        long old = now - 7 * d - 100;
        // From seven days on, the output is a month-and-day date in the default locale.
        assertEquals(new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date(old)), TimeAgo.format(old));
    }

    @Test public void downloadFailsOnErrorStatusAndReportsUnknownSize() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 404 with no body must throw IOException and leave no file at dest.
        server.createContext("/missing", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        server.createContext("/chunked", ex -> {
            // Length 0 makes the JDK server use chunked transfer encoding.
            ex.sendResponseHeaders(200, 0); // no Content-Length
            ex.getResponseBody().write(new byte[] { 1, 2, 3 });
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl.bin");
            assertThrows(IOException.class, () -> MediaStoreHelper.downloadToFile(base + "/missing", dest, null));
            assertFalse(dest.exists());

            List<Integer> progress = new ArrayList<>();
            MediaStoreHelper.downloadToFile(base + "/chunked", dest, progress::add);
            assertEquals(3, dest.length());
            // With no Content-Length the listener gets a single -1 for unknown size instead of
            // percentages, and nothing more.
            assertEquals(List.of(-1), progress);
        } finally {
            server.stop(0);
        }
    }
}
