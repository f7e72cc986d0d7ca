package com.ralrivik.social.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrivik.social.data.model.Post;
import com.ralrivik.social.data.model.Reaction;
import com.ralrivik.social.data.model.User;
import com.ralrivik.social.data.repository.AuthRepository;
import com.ralrivik.social.util.ImageLoader;
import com.ralrivik.social.util.Theme;
import com.ralrivik.social.util.TimeAgo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Renders feed posts: author, time, text, share / live / image / voice / file, reactions and comments. */
public class FeedAdapter extends BaseAdapter {
    private final Context ctx;
    private final List<Post> posts = new ArrayList<>();

    public FeedAdapter(Context ctx) {
        this.ctx = ctx;
    }

    /** Copies the posts into the adapter's own list and redraws. */
    public void setPosts(List<Post> p) {
        posts.clear(); posts.addAll(p); notifyDataSetChanged();
    }

    @Override public int getCount() { return posts.size(); }
    @Override public Post getItem(int position) { return posts.get(position); }
    @Override public long getItemId(int position) { return position; }

    /** Builds a new row on every call, like GroupMessageAdapter. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Post p = getItem(position);

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF1E1E22);
        bg.setCornerRadius(Theme.dp(ctx, 14));
        card.setBackground(bg);
        card.setPadding(Theme.dp(ctx, 14), Theme.dp(ctx, 10), Theme.dp(ctx, 14), Theme.dp(ctx, 10));

        TextView author = new TextView(ctx);
        author.setText(p.authorName);
        author.setTextColor(0xFFD4AF37);
        author.setTextSize(15);
        author.setTypeface(null, Typeface.BOLD);
        card.addView(author);

        TextView time = new TextView(ctx);
        time.setText(TimeAgo.format(p.createdAt));
        time.setTextColor(0xFF9A9A9E);
        time.setTextSize(12);
        card.addView(time);

        if (p.isLivePost()) {
            boolean live = "live".equals(p.streamStatus);
            TextView badge = new TextView(ctx);
            badge.setText(live ? "🔴 LIVE now" : "Live ended");
            badge.setTextColor(live ? 0xFFE0245E : 0xFF9A9A9E);
            badge.setTextSize(13);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setPadding(0, Theme.dp(ctx, 4), 0, 0);
            card.addView(badge);
            // Only a running stream opens the room; the viewer reads the rest off the stream record.
            if (live) card.setOnClickListener(v -> {
                Intent i = new Intent(ctx, LiveActivity.class);
                i.putExtra(LiveActivity.EXTRA_STREAM_ID, p.streamId);
                ctx.startActivity(i);
            });
        }

        if (!p.text.isEmpty()) card.addView(line(p.text, 0xFFFFFFFF, 15));

        if (p.isSharePost()) {
            LinearLayout shared = new LinearLayout(ctx);
            shared.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable sbg = new GradientDrawable();
            sbg.setCornerRadius(Theme.dp(ctx, 10));
            sbg.setStroke(Theme.dp(ctx, 1), 0xFF9A9A9E);
            shared.setBackground(sbg);
            shared.setPadding(Theme.dp(ctx, 10), Theme.dp(ctx, 6), Theme.dp(ctx, 10), Theme.dp(ctx, 6));
            TextView who = new TextView(ctx);
            who.setText("shared " + p.sharedAuthorName);
            who.setTextColor(0xFF9A9A9E);
            who.setTextSize(12);
            shared.addView(who);
            shared.addView(line(p.sharedText, 0xFFFFFFFF, 15));
            LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sLp.setMargins(0, Theme.dp(ctx, 6), 0, 0);
            card.addView(shared, sLp);
        }

        // A post whose picture is only on the author's phone still gets a tile; the viewer explains.
        if (p.hasImage() || !p.localImage().isEmpty()) {
            ImageView img = new ImageView(ctx);
            LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Theme.dp(ctx, 220));
            iLp.setMargins(0, Theme.dp(ctx, 6), 0, 0);
            img.setLayoutParams(iLp);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The author's local path is only shown on the author's own device.
            User me = AuthRepository.getCachedUser();
            boolean mine = me != null && me.id.equals(p.authorId);
            ImageLoader.get(ctx).load(p.hasImage() ? p.imageUrl : mine ? p.imageLocal : null, img, 0xFF1E1E22);
            img.setOnClickListener(v -> {
                Intent i = new Intent(ctx, ImageViewerActivity.class);
                i.putExtra(ImageViewerActivity.EXTRA_POST_ID, p.id);
                i.putExtra(ImageViewerActivity.EXTRA_AUTHOR_ID, p.authorId);
                i.putExtra(ImageViewerActivity.EXTRA_IMAGE_LOCAL, p.imageLocal);
                i.putExtra(ImageViewerActivity.EXTRA_IMAGE_URL, p.imageUrl);
                ctx.startActivity(i);
            });
            card.addView(img);
        }

        if (p.hasVoice()) card.addView(line("▶ Voice note · " + formatDuration(p.durationSec), 0xFFD4AF37, 14));
        if (p.hasFile()) {
            String name = p.fileName != null && !p.fileName.isEmpty() ? p.fileName : "file";
            card.addView(line("📎 " + name + " · " + formatSize(p.fileSize), 0xFFD4AF37, 14));
        }

        // Footer: reaction counts in display order (the viewer's own in gold), then comments.
        LinearLayout footer = new LinearLayout(ctx);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setPadding(0, Theme.dp(ctx, 8), 0, 0);
        for (String type : Reaction.ORDER) {
            Long n = p.reactionCounts.get(type);
            if (n == null || n <= 0) continue;
            boolean mine = type.equals(p.myReaction);
            TextView r = new TextView(ctx);
            r.setText(Reaction.emoji(type) + " " + n + (mine ? " ✓" : "") + "   ");
            r.setTextColor(mine ? 0xFFD4AF37 : 0xFF9A9A9E);
            r.setTextSize(13);
            footer.addView(r);
        }
        TextView comments = new TextView(ctx);
        comments.setText("💬 " + p.commentCount);
        comments.setTextColor(0xFF9A9A9E);
        comments.setTextSize(13);
        footer.addView(comments);
        card.addView(footer);

        LinearLayout wrap = new LinearLayout(ctx);
        int pad = Theme.dp(ctx, 10);
        wrap.setPadding(pad, Theme.dp(ctx, 5), pad, Theme.dp(ctx, 5));
        wrap.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return wrap;
    }

    /** A text line of the card: white body text, or gold for a voice / file attachment. */
    private TextView line(String text, int color, int size) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(size);
        t.setPadding(0, Theme.dp(ctx, 4), 0, 0);
        return t;
    }

    /** Seconds as "m:ss", e.g. 65 -> "1:05". */
    public static String formatDuration(long sec) {
        return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60);
    }

    /** Bytes as "512 B", "1.5 KB" or "2.0 MB" (1024-based). */
    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
