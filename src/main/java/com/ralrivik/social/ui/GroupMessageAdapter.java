/*
 * Builds a fresh view tree for each group message, styling the bubble by whether its sender id
 * matches the viewer's id and adding rows for the sender name, text, image, voice and file where
 * present. A tap on a voice row goes through toggleVoice, which plays a resolved local file or
 * first downloads one into the voice cache. A tap on a file row goes through openFile, which uses
 * the sender's local copy or downloads the file and then hands it to another app. At most one
 * MediaPlayer is held at a time, along with the status row that started it, and release frees it.
 */
package com.ralrivik.social.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrivik.social.data.MediaFileProvider;
import com.ralrivik.social.data.model.GroupMessage;
import com.ralrivik.social.util.ImageLoader;
import com.ralrivik.social.util.MediaStoreHelper;
import com.ralrivik.social.util.Theme;
import com.ralrivik.social.util.TimeAgo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Renders group messages: gold-outlined bubbles for mine, dark bubbles with the sender's name for others, plus image / voice / file. */
public class GroupMessageAdapter extends BaseAdapter {
    /**
     * Used to build views and launch activities; when it is an Activity, download callbacks are
     * posted back to its UI thread.
     */
    private final Context ctx;
    /**
     * Compared with each message's senderId to decide whether the message counts as mine.
     */
    private final String myUid;
    /**
     * Replaced wholesale by setMessages; a message's position in this list also serves as its item
     * id.
     */
    private final List<GroupMessage> messages = new ArrayList<>();

    /**
     * The only live player; it is non-null from a successful start in toggleVoice until
     * stopPlaying.
     */
    private MediaPlayer player;
    /**
     * The voice row whose playback is running, so a second tap on that same row stops playback
     * instead of restarting it.
     */
    private TextView playingStatus;

    public GroupMessageAdapter(Context ctx, String myUid) {
        this.ctx = ctx;
        this.myUid = myUid;
    }

    public void setMessages(List<GroupMessage> m) {
        // The caller's entries are copied into the adapter's own list, so later changes to the
        // caller's list are not seen until the next call.
        messages.clear(); messages.addAll(m); notifyDataSetChanged();
    }

    /**
     * Returns null when there are no messages.
     */
    public GroupMessage getLast() { return messages.isEmpty() ? null : messages.get(messages.size() - 1); }

    /**
     * Stops and frees any voice playback this adapter holds.
     */
    public void release() { stopPlaying(); }

    @Override public int getCount() { return messages.size(); }
    @Override public GroupMessage getItem(int position) { return messages.get(position); }
    /**
     * Ids are positions, so the same id can refer to a different message after setMessages.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GroupMessage m = getItem(position);
        // A message with a null senderId counts as someone else's, because equals returns false
        // for null.
        boolean mine = myUid.equals(m.senderId);

        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        // Gravity on the full-width wrapper pushes the wrap_content bubble to the right for mine
        // and to the left for others.
        wrap.setGravity(mine ? Gravity.END : Gravity.START);
        int hPad = Theme.dp(ctx, 12);
        wrap.setPadding(hPad, Theme.dp(ctx, 3), hPad, Theme.dp(ctx, 3));

        LinearLayout bubble = new LinearLayout(ctx);
        bubble.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(Theme.dp(ctx, 14));
        bg.setColor(mine ? 0xFF3A2E0A : 0xFF1E1E22);
        if (mine) bg.setStroke(Theme.dp(ctx, 1), 0xFFD4AF37);
        bubble.setBackground(bg);
        bubble.setPadding(Theme.dp(ctx, 12), Theme.dp(ctx, 8), Theme.dp(ctx, 12), Theme.dp(ctx, 8));
        bubble.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (!mine) {
            TextView sender = new TextView(ctx);
            sender.setText(m.senderName);
            sender.setTextColor(0xFFD4AF37);
            sender.setTextSize(12);
            sender.setTypeface(null, Typeface.BOLD);
            bubble.addView(sender);
        }

        // text must not be null here; empty text adds no row, so an image-only message shows no
        // body line.
        if (!m.text.isEmpty()) {
            TextView body = new TextView(ctx);
            body.setText(m.text);
            body.setTextColor(0xFFFFFFFF);
            body.setTextSize(15);
            bubble.addView(body);
        }

        if (m.hasImage()) {
            ImageView img = new ImageView(ctx);
            int w = Theme.dp(ctx, 200);
            // A 200dp square; CENTER_CROP fills it whatever the image's aspect ratio.
            LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(w, w);
            iLp.setMargins(0, Theme.dp(ctx, 4), 0, 0);
            img.setLayoutParams(iLp);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String local = m.imageLocal;
            // My own local copy that still exists is used before the URL. With neither, the image
            // stays blank but can still be tapped, and the viewer then explains why.
            if (mine && local != null && MediaStoreHelper.localExists(ctx, local)) img.setImageURI(Uri.parse(local));
            else if (m.imageUrl != null && !m.imageUrl.isEmpty()) ImageLoader.get(ctx).load(m.imageUrl, img, 0xFF1E1E22);
            // The viewer receives both the local path and the URL and makes its own choice between
            // them.
            img.setOnClickListener(v -> {
                Intent i = new Intent(ctx, ImageViewerActivity.class);
                i.putExtra(ImageViewerActivity.EXTRA_POST_ID, m.id);
                i.putExtra(ImageViewerActivity.EXTRA_AUTHOR_ID, m.senderId);
                i.putExtra(ImageViewerActivity.EXTRA_IMAGE_LOCAL, m.imageLocal);
                i.putExtra(ImageViewerActivity.EXTRA_IMAGE_URL, m.imageUrl);
                i.putExtra(ImageViewerActivity.EXTRA_FILE_NAME, "group_image");
                ctx.startActivity(i);
            });
            bubble.addView(img);
        }

        if (m.hasVoice()) {
            TextView status = new TextView(ctx);
            status.setTextColor(0xFFD4AF37); status.setTextSize(14);
            status.setText("▶ Voice note · " + FeedAdapter.formatDuration(m.durationSec));
            status.setPadding(0, Theme.dp(ctx, 4), 0, 0);
            // Each listener captures its own message and status view, so toggleVoice can tell rows
            // apart by the view instance.
            status.setOnClickListener(v -> toggleVoice(m, status));
            bubble.addView(status);
        }

        if (m.hasFile()) {
            TextView file = new TextView(ctx);
            // Falls back to "file" when the name is null or empty.
            String name = m.fileName != null && !m.fileName.isEmpty() ? m.fileName : "file";
            file.setText("📎 " + name + " · " + FeedAdapter.formatSize(m.fileSize));
            file.setTextColor(0xFFD4AF37); file.setTextSize(14);
            file.setPadding(0, Theme.dp(ctx, 4), 0, 0);
            file.setOnClickListener(v -> openFile(m));
            bubble.addView(file);
        }

        TextView time = new TextView(ctx);
        time.setText(TimeAgo.format(m.createdAt));
        time.setTextColor(0xFF9A9A9E); time.setTextSize(11);
        time.setGravity(mine ? Gravity.END : Gravity.START);
        bubble.addView(time);

        wrap.addView(bubble);
        return wrap;
    }

    private void toggleVoice(final GroupMessage m, final TextView status) {
        // A tap on the playing row only stops it; a tap on any other row stops the current
        // playback and then goes on to start this one.
        if (player != null && playingStatus == status) { stopPlaying(); return; }
        stopPlaying();
        File f = resolveVoiceFile(m);
        // With no local or cached file, the note is downloaded and the user must tap again to play
        // it, because onDone does not start playback.
        if (f == null) {
            status.setText("⬇ Downloading…");
            // Same name that resolveVoiceFile checks, e.g. message id "abc" gives
            // groupvoice_abc.m4a, so the finished download is found on the next tap.
            final File dest = new File(MediaStoreHelper.voiceDir(ctx), "groupvoice_" + m.id + ".m4a");
            downloadAsync(m.voiceUrl, dest, new DownloadCallback() {
                @Override public void onDone(File file) {
                    status.setText("▶ Voice note · " + FeedAdapter.formatDuration(m.durationSec));
                    Toast.makeText(ctx, "Downloaded — tap to play", Toast.LENGTH_SHORT).show();
                }
                @Override public void onError(String msg) { status.setText("Couldn't download"); }
            });
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(f.getAbsolutePath());
            // prepare is synchronous, so the click's thread waits until the file is ready to play.
            player.prepare(); player.start();
            // Set only after start succeeds, so a failure leaves no row marked as playing.
            playingStatus = status;
            status.setText("⏸ Playing… tap to stop");
            player.setOnCompletionListener(mp -> stopPlaying());
        } catch (Exception e) {
            // Frees a player that was created but failed during setDataSource, prepare or start.
            stopPlaying();
            Toast.makeText(ctx, "Couldn't play that voice note.", Toast.LENGTH_SHORT).show();
        }
    }

    private File resolveVoiceFile(GroupMessage m) {
        // The sender's stored local path is used only on their own device, while it still exists.
        // Otherwise the cached download is tried.
        if (myUid.equals(m.senderId) && m.voiceLocal != null && MediaStoreHelper.localExists(ctx, m.voiceLocal))
            return new File(Uri.parse(m.voiceLocal).getPath());
        // Same cache name that toggleVoice downloads to.
        File cached = new File(MediaStoreHelper.voiceDir(ctx), "groupvoice_" + m.id + ".m4a");
        return cached.exists() ? cached : null;
    }

    private void stopPlaying() {
        if (player != null) {
            // stop and release each have their own try, so a failing stop still lets release run
            // and the field still gets cleared.
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (playingStatus != null) { playingStatus.setText("▶ Voice note"); playingStatus = null; }
    }

    private void openFile(final GroupMessage m) {
        File local = null;
        // The sender's own local path is only used when the viewer is the sender.
        boolean mine = myUid.equals(m.senderId);
        if (mine && m.fileLocal != null && MediaStoreHelper.localExists(ctx, m.fileLocal)) {
            // If parsing fails, local stays null and the URL branch below is tried.
            try { local = new File(Uri.parse(m.fileLocal).getPath()); } catch (Exception ignored) {}
        }
        // With no usable local copy and a non-empty URL, the file is downloaded and opened from
        // onDone.
        if (local == null && m.fileUrl != null && !m.fileUrl.isEmpty()) {
            Toast.makeText(ctx, "Downloading file…", Toast.LENGTH_SHORT).show();
            // Each character other than a letter, digit, dot, underscore or hyphen becomes an
            // underscore, e.g. "my report (1).pdf" gives "my_report__1_.pdf".
            String safe = (m.fileName != null ? m.fileName : "file").replaceAll("[^a-zA-Z0-9._-]", "_");
            // The millisecond prefix gives every download a new name, so opening the same file
            // again downloads it again.
            final File dest = new File(MediaStoreHelper.docsDir(ctx), System.currentTimeMillis() + "_" + safe);
            downloadAsync(m.fileUrl, dest, new DownloadCallback() {
                @Override public void onDone(File file) { launchFile(file, m.mime); }
                @Override public void onError(String msg) { Toast.makeText(ctx, "Couldn't download that file.", Toast.LENGTH_SHORT).show(); }
            });
            return;
        }
        // Reaching the else means there is neither a local copy nor a URL.
        if (local != null) launchFile(local, m.mime);
        else Toast.makeText(ctx, "File not available.", Toast.LENGTH_SHORT).show();
    }

    private void launchFile(File file, String mime) {
        try {
            // The file is passed as a content URI from MediaFileProvider with a read grant,
            // because another app opens it.
            Uri uri = MediaFileProvider.uriForFile(ctx, file);
            Intent i = new Intent(Intent.ACTION_VIEW);
            // A null or empty mime type falls back to the generic binary type.
            i.setDataAndType(uri, mime != null && !mime.isEmpty() ? mime : "application/octet-stream");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(Intent.createChooser(i, "Open file"));
        } catch (Exception e) {
            // Any exception while building or starting the intent ends in this toast.
            Toast.makeText(ctx, "No app can open that file.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * downloadAsync calls exactly one of these once: onDone with the destination or onError with a
     * message.
     */
    private interface DownloadCallback { void onDone(File file); void onError(String message); }

    private void downloadAsync(final String url, final File dest, final DownloadCallback cb) {
        // Each download runs on a new thread of its own.
        new Thread(() -> {
            try {
                MediaStoreHelper.downloadToFile(url, dest, null);
                // Callbacks update views, so with an Activity context they are posted to its UI
                // thread; otherwise they run on the download thread.
                if (ctx instanceof Activity)
                    ((Activity) ctx).runOnUiThread(() -> cb.onDone(dest));
                else cb.onDone(dest);
            } catch (Exception e) {
                // A null exception message is replaced by a fixed text.
                final String msg = e.getMessage() != null ? e.getMessage() : "download failed";
                if (ctx instanceof Activity)
                    ((Activity) ctx).runOnUiThread(() -> cb.onError(msg));
                else cb.onError(msg);
            }
        }).start();
    }
}
