package com.ralrivik.social.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrivik.social.data.model.User;
import com.ralrivik.social.data.repository.AuthRepository;
import com.ralrivik.social.data.repository.FeedRepository;
import com.ralrivik.social.util.Theme;

/** Write a text post, or go live (LiveActivity closes this screen once the host room opens). */
public class ComposeActivity extends BaseActivity {

    private Button postButton;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final User me = AuthRepository.getCachedUser();
        if (me == null) { finish(); return; }

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0B0B0C);
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Theme.dp(this, 20);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("New post");
        title.setTextColor(0xFFD4AF37);
        title.setTextSize(24);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 0, 0, Theme.dp(this, 14));
        root.addView(title);

        final EditText text = Theme.darkField(this, "What's on your mind?");
        text.setMinLines(4);
        text.setGravity(Gravity.TOP | Gravity.START);
        root.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        postButton = Theme.goldButton(this, "Post");
        LinearLayout.LayoutParams postLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        postLp.setMargins(0, Theme.dp(this, 16), 0, 0);
        postButton.setLayoutParams(postLp);
        postButton.setOnClickListener(v -> {
            // Disabled while publishing so one tap makes one post.
            postButton.setEnabled(false);
            statusText.setText("Posting…");
            new FeedRepository().publishPost(text.getText().toString(), me.id, me.name,
                    null, null, null, null, null, 0, null, null, null, 0,
                    new FeedRepository.PublishCallback() {
                        @Override public void onPublished(String postId) {
                            Toast.makeText(ComposeActivity.this, "Posted.", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        @Override public void onError(String message) {
                            postButton.setEnabled(true);
                            statusText.setText(message);
                        }
                    });
        });
        root.addView(postButton);

        Button liveButton = new Button(this);
        liveButton.setText("🔴 Go Live");
        liveButton.setTextColor(Color.WHITE);
        liveButton.setTextSize(16);
        liveButton.setTypeface(null, Typeface.BOLD);
        GradientDrawable liveBg = new GradientDrawable();
        liveBg.setColor(0xFFE0245E);
        liveBg.setCornerRadius(Theme.dp(this, 24));
        liveButton.setBackground(liveBg);
        liveButton.setStateListAnimator(null);
        LinearLayout.LayoutParams liveLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        liveLp.setMargins(0, Theme.dp(this, 12), 0, 0);
        liveButton.setLayoutParams(liveLp);
        liveButton.setOnClickListener(v -> LiveActivity.attemptGoLive(this, me));
        root.addView(liveButton);

        statusText = new TextView(this);
        statusText.setTextColor(0xFFD4AF37);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, Theme.dp(this, 16), 0, 0);
        root.addView(statusText);

        scroll.addView(root);
        setContentView(scroll);
    }
}
