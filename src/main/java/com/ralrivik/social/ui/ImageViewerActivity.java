/*
 * Shows one image full screen on black, with a close button and a centred status line. onCreate
 * picks a source: the sender's own local path when the signed-in user is the author, then a local
 * copy recorded for the post id, and only if neither exists a download from the URL. The download
 * runs on a single-thread pool. It writes the image to a cache temp file, saves it to the gallery
 * and records it as the post's "img" local copy. The image is then displayed. onDestroy shuts the
 * pool down.
 */
package com.ralrivik.social.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrivik.social.util.ImageLoader;
import com.ralrivik.social.util.MediaStoreHelper;
import com.ralrivik.social.util.Theme;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Full-screen view of one image. Uses a local copy if present, otherwise downloads it on demand;
 *  if there is neither a local copy nor a URL, says so plainly. */
public class ImageViewerActivity extends BaseActivity {

    /**
     * Keys of the intent extras that callers such as GroupMessageAdapter fill in.
     */
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_AUTHOR_ID = "author_id";
    public static final String EXTRA_IMAGE_LOCAL = "image_local";
    public static final String EXTRA_IMAGE_URL = "image_url";
    public static final String EXTRA_FILE_NAME = "file_name";

    /**
     * One worker thread, so downloads started here run one at a time.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private ImageView imageView;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String postId = getIntent().getStringExtra(EXTRA_POST_ID);
        String authorId = getIntent().getStringExtra(EXTRA_AUTHOR_ID);
        String imageLocal = getIntent().getStringExtra(EXTRA_IMAGE_LOCAL);
        String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Layered over the image; it is hidden once an image loads.
        statusText = new TextView(this);
        statusText.setTextColor(0xFFD4AF37);
        statusText.setTextSize(15);
        statusText.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.gravity = Gravity.CENTER;
        root.addView(statusText, statusLp);

        TextView close = new TextView(this);
        close.setText("✕");
        close.setTextColor(0xFFFFFFFF);
        close.setTextSize(24);
        close.setPadding(Theme.dp(this, 16), Theme.dp(this, 16), Theme.dp(this, 16), Theme.dp(this, 16));
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Top right, and drawn above the image because it is added after it.
        closeLp.gravity = Gravity.END | Gravity.TOP;
        close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        root.addView(close, closeLp);

        setContentView(root);

        // The sender's own local path is only trusted when the viewer is the sender.
        String local = "";
        // If authorId is null or differs from the current user, local stays empty.
        if (authorId != null && authorId.equals(currentUid())) local = imageLocal != null ? imageLocal : "";
        // Falls back to the copy recorded for this post, such as one saved by an earlier download
        // in this screen.
        if (!MediaStoreHelper.localExists(this, local)) local = MediaStoreHelper.getLocal(this, postId, "img");

        // Checked again because the recorded copy may no longer exist.
        if (MediaStoreHelper.localExists(this, local)) {
            statusText.setVisibility(View.GONE);
            ImageLoader.get(this).load(local, imageView, 0xFF000000);
            return;
        }
        if (imageUrl != null && !imageUrl.isEmpty()) {
            downloadAndShow(postId, imageUrl);
        } else {
            // Reached only when no local copy exists and the URL is null or empty.
            statusText.setText("This picture is only saved on the sender's phone.");
        }
    }

    private String currentUid() {
        FirebaseUser fu = FirebaseAuth.getInstance().getCurrentUser();
        // Empty when no user is signed in.
        return fu != null ? fu.getUid() : "";
    }

    /** Downloads the picture, saves it to the gallery, remembers it as the post's local copy
     *  and shows it. */
    private void downloadAndShow(final String postId, final String imageUrl) {
        statusText.setText("Downloading…");
        pool.execute(new Runnable() {
            @Override public void run() {
                try {
                    // The temp file is named from the post id and placed in the app cache.
                    File tmp = new File(getCacheDir(), "view_" + postId + ".tmp");
                    MediaStoreHelper.downloadToFile(imageUrl, tmp, new MediaStoreHelper.ProgressListener() {
                        @Override public void onProgress(final int pct) {
                            runOnUiThread(new Runnable() { @Override public void run() {
                                // A negative percentage shows the plain text without a number.
                                statusText.setText(pct >= 0 ? "Downloading… " + pct + "%" : "Downloading…");
                            } });
                        }
                    });
                    // Gallery name built from the post id, e.g. "p1" gives ES_p1.jpg.
                    String name = "ES_" + postId + ".jpg";
                    final String galleryUri = MediaStoreHelper.saveImageToGallery(
                            ImageViewerActivity.this, tmp, name, "image/jpeg");
                    // The temp file is removed once the gallery holds its own copy.
                    tmp.delete();
                    // Recorded so the next open of this post takes the local branch in onCreate
                    // without downloading.
                    MediaStoreHelper.putLocal(ImageViewerActivity.this, postId, "img", galleryUri);
                    runOnUiThread(new Runnable() { @Override public void run() {
                        statusText.setVisibility(View.GONE);
                        ImageLoader.get(ImageViewerActivity.this).load(galleryUri, imageView, 0xFF000000);
                    } });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() { @Override public void run() {
                        // Any exception in download, save or record ends here, with its message
                        // shown on the status line.
                        statusText.setText("Download failed: " + e.getMessage());
                        Toast.makeText(ImageViewerActivity.this,
                                "Couldn't download the picture.", Toast.LENGTH_SHORT).show();
                    } });
                }
            }
        });
    }

    /**
     * shutdownNow interrupts a running download before the activity goes away.
     */
    @Override protected void onDestroy() { pool.shutdownNow(); super.onDestroy(); }
}
