package com.ralrivik.social.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Local media: existence checks, app-private folders, downloads, remembered copies, the gallery. */
public final class MediaStoreHelper {

    /**
     * This is a separate preferences file from "empire_social_settings", so the "kind_postId" keys
     * here can never collide with the lock or invite keys.
     */
    private static final String PREFS = "empire_social_media";

    /** Download progress in percent, or -1 when the size is unknown. */
    public interface ProgressListener { void onProgress(int pct); }

    private MediaStoreHelper() {}

    /** True if the path, file:// or content:// URI can be read now. */
    public static boolean localExists(Context ctx, String pathOrUri) {
        // Null or empty input returns false before any resolver or file-system call.
        if (pathOrUri == null || pathOrUri.isEmpty()) return false;
        try {
            // For content URIs, opening a stream is the test. A provider may return null instead
            // of throwing, and that is treated as missing.
            if (pathOrUri.startsWith("content://")) {
                InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(pathOrUri));
                if (in == null) return false;
                // The stream is closed at once, because only its existence matters and keeping it
                // open would leak a descriptor.
                in.close();
                return true;
            }
            String path = pathOrUri.startsWith("file://") ? Uri.parse(pathOrUri).getPath() : pathOrUri;
            // isFile is false for a directory, so a folder path counts as missing.
            return path != null && new File(path).isFile();
        } catch (Exception e) {
            // Any failure, such as a missing file, a denied permission or a bad URI, becomes false
            // instead of propagating.
            return false;
        }
    }

    /** App-private folder for voice notes. */
    public static File voiceDir(Context ctx) {
        return dir(ctx, "voice");
    }

    /** App-private folder for downloaded documents. */
    public static File docsDir(Context ctx) {
        return dir(ctx, "docs");
    }

    private static File dir(Context ctx, String name) {
        File d = new File(ctx.getFilesDir(), name);
        // The mkdirs result is ignored. If creation fails, the File still points at the missing
        // folder, and the later write into it is where the error surfaces.
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /**
     * Downloads url into dest (blocking; call off the main thread). Throws on a non-2xx answer or any
     * failure, leaving no partial file. The listener may be null.
     */
    public static void downloadToFile(String url, File dest, ProgressListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The read timeout applies to each stalled read, not to the whole transfer, so a slow but
        // steady download never times out.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code);
            // This is -1 when the server sends no length. The listener then gets a single -1 and
            // no percentages.
            long total = conn.getContentLengthLong();
            if (listener != null && total <= 0) listener.onProgress(-1);
            File parent = dest.getParentFile();
            // The parent folder is created first so FileOutputStream does not fail on a missing
            // directory.
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            // ok becomes true only once the loop reaches the end of the stream. Any exception,
            // including the cancellation below, leaves it false.
            boolean ok = false;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[16384];
                long done = 0;
                int lastPct = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    // The viewer interrupts its worker when it closes.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Download cancelled");
                    out.write(buf, 0, n);
                    done += n;
                    if (listener != null && total > 0) {
                        // The percentage uses long arithmetic so large files don't overflow, and
                        // it is capped when the server sends more than it declared. For example,
                        // total 1000 and done 333 gives 33300 / 1000 = 33.
                        int pct = (int) Math.min(100, done * 100 / total);
                        // A listener call happens only when the percent changes, so there are at
                        // most 101 calls (0 to 100) however many chunks arrive.
                        if (pct != lastPct) { lastPct = pct; listener.onProgress(pct); }
                    }
                }
                ok = true;
            } finally {
                // try-with-resources closes the streams before this finally runs, so the partial
                // file is already closed when it is deleted. The exception still propagates to the
                // caller.
                if (!ok) dest.delete();
            }
        } finally {
            // The connection is disconnected on every path, including the thrown non-2xx status.
            conn.disconnect();
        }
    }

    /** The remembered local copy of a post's media of this kind, or "". */
    public static String getLocal(Context ctx, String postId, String kind) {
        // The key is kind + "_" + postId, so kind "voice" and post "p1" give "voice_p1". A missing
        // key yields "".
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(kind + "_" + postId, "");
    }

    public static void putLocal(Context ctx, String postId, String kind, String uri) {
        // A later call for the same kind and post replaces the earlier URI. apply() writes to disk
        // asynchronously.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(kind + "_" + postId, uri).apply();
    }

    /** Copies the file into the gallery (Pictures) and returns the new item's content URI. */
    public static String saveImageToGallery(Context ctx, File file, String name, String mime) throws IOException {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.MIME_TYPE, mime);
        // On Android 10 and later the item goes under Pictures and is marked pending, which hides
        // it from other apps while it is being written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            v.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        Uri item = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        // The method fails here before anything is written when the provider refuses the row.
        if (item == null) throw new IOException("Couldn't create a gallery entry");
        try (InputStream in = new FileInputStream(file); OutputStream out = cr.openOutputStream(item)) {
            // A null output stream is allowed as a resource, and throwing here still reaches the
            // catch below, so the empty row is removed.
            if (out == null) throw new IOException("Couldn't write to the gallery");
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } catch (IOException e) {
            // Any IOException during the copy deletes the half-written row before rethrowing, so
            // the gallery keeps no broken entry. This includes a missing source file, because the
            // FileInputStream is opened in the resource list.
            cr.delete(item, null, null);
            throw e;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Clearing the pending flag publishes the item. Older versions never set the flag, so
            // they skip this step.
            cr.update(item, done, null, null);
        }
        return item.toString();
    }
}
