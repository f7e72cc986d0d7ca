package com.ralrivik.social.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Puts an image into an ImageView: the placeholder colour at once, then the picture from a local
 * path, file:// or content:// URI, or an http(s) URL (downloaded off the main thread).
 */
public final class ImageLoader {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static ImageLoader instance;

    private final Context app;

    private ImageLoader(Context app) { this.app = app; }

    public static synchronized ImageLoader get(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.app != app) instance = new ImageLoader(app);
        return instance;
    }

    public void load(final String source, final ImageView view, int placeholderColor) {
        // The tag marks which source the view is waiting for; a recycled view drops late results.
        view.setTag(source);
        view.setImageDrawable(new ColorDrawable(placeholderColor));
        if (source == null || source.isEmpty()) return;

        if (source.startsWith("http://") || source.startsWith("https://")) {
            POOL.execute(() -> {
                Bitmap bmp = null;
                try {
                    File tmp = File.createTempFile("img", null, app.getCacheDir());
                    try {
                        MediaStoreHelper.downloadToFile(source, tmp, null);
                        bmp = BitmapFactory.decodeFile(tmp.getPath());
                    } finally {
                        tmp.delete();
                    }
                } catch (Exception e) {
                    Log.w("EmpireSocial", "Image download failed: " + source, e);
                }
                if (bmp == null) return;
                final Bitmap result = bmp;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (source.equals(view.getTag())) view.setImageBitmap(result);
                });
            });
            return;
        }

        try (InputStream in = openLocal(source)) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            if (bmp != null) view.setImageBitmap(bmp);
        } catch (Exception e) {
            Log.w("EmpireSocial", "Image load failed: " + source, e);
        }
    }

    private InputStream openLocal(String source) throws IOException {
        InputStream in;
        if (source.startsWith("content://")) in = app.getContentResolver().openInputStream(Uri.parse(source));
        else if (source.startsWith("file://")) in = new FileInputStream(Uri.parse(source).getPath());
        else in = new FileInputStream(source);
        if (in == null) throw new IOException("Can't open " + source);
        return in;
    }
}
