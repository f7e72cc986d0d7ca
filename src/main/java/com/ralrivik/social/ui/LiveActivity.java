package com.ralrivik.social.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrivik.social.data.model.User;
import com.ralrivik.social.data.repository.AuthRepository;
import com.ralrivik.social.data.repository.LiveRepository;
import com.ralrivik.social.util.Theme;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.List;

/**
 * Watch or host a live video room.
 *
 * <h2>Two ways to open it</h2>
 * <ol>
 *   <li><b>Viewer</b> — only {@code stream_id} is needed; the room link is read
 *       from the stream record. If the stream already ended we say so instead
 *       of opening a dead room.</li>
 *   <li><b>Host</b> — the room url ({@link #EXTRA_ROOM_URL}) was created by
 *       {@link LiveRepository#startStream} and handed here, so the room is
 *       opened straight away.</li>
 * </ol>
 *
 * <p>The stream record is marked ended on "End live" / back-press.
 */
public class LiveActivity extends BaseActivity {

    @Override protected boolean lockExempt() { return true; }


    /** Intent extras this activity understands (keys of the incoming intent). */
    public static final String EXTRA_STREAM_ID  = "stream_id";   // both modes
    public static final String EXTRA_ROOM_URL   = "room_url";    // host mode
    public static final String EXTRA_IS_STREAMER = "is_streamer";
    public static final String EXTRA_STREAMER_ID = "streamer_id";
    public static final String EXTRA_TITLE      = "title";

    private final Handler main = new Handler(Looper.getMainLooper());

    private LiveRepository liveRepo;
    private User me;

    private String streamId;
    private String roomUrl;
    private boolean isStreamer;
    private String streamerId;

    // Views we update as the stream state changes.
    private WebView webView;
    private TextView viewersView, coinsView, balanceView;
    private LinearLayout tickerBox;
    private FrameLayout animationLayer;

    // Firestore listeners — stored so onDestroy can remove them when the
    // screen closes.
    private ListenerRegistration streamListener, giftListener;

    // Running list of the "X sent a Rose" lines shown under the header.
    private final List<String> tickerItems = new ArrayList<>();
    private boolean left = false;                 // guard: only report "left" once
    private boolean joined = false;               // a viewer reports "left" only after joining
    private long giftWatchStart = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        liveRepo = new LiveRepository();
        me = AuthRepository.getCachedUser();

        Intent i = getIntent();
        // Only stream_id is required. room_url matters in host mode, or as the viewer's fallback
        // when the record has none.
        streamId   = i.getStringExtra(EXTRA_STREAM_ID);
        roomUrl    = i.getStringExtra(EXTRA_ROOM_URL);
        isStreamer = i.getBooleanExtra(EXTRA_IS_STREAMER, false);
        streamerId = i.getStringExtra(EXTRA_STREAMER_ID);
        String title = i.getStringExtra(EXTRA_TITLE);

        // Both a stream id and a cached user are required. Without them the screen closes before
        // any layout is set.
        if (streamId == null || me == null) { finish(); return; }
        // Defaults to the current user, which matches host mode, where startStreaming passes
        // me.id.
        if (streamerId == null || streamerId.isEmpty()) streamerId = me.id;

        if (isStreamer) {
            // We already have the room url from LiveRepository — open it now.
            buildRoom(title, roomUrl);
            // The host never calls joinStream, and onDestroy likewise skips leaveStream for the
            // host.
            watchStream();
            watchGifts();
        } else {
            // Viewer: read the room url off the stream record; if it already
            // ended, say so rather than opening a dead room.
            liveRepo.getStream(streamId, new LiveRepository.StreamDocCallback() {
                @Override public void onResult(DocumentSnapshot doc) {
                    // The viewer backed out before the record loaded: join nothing.
                    if (isDestroyed()) return;
                    // Any status other than "live", including a missing one, is treated as ended.
                    if (!"live".equals(doc.getString("status"))) { showEndedMessage(); return; }
                    String url = doc.getString("roomUrl");
                    String sid = doc.getString("streamerId");
                    // The record's streamerId overrides the intent extra. This is the id sendGift
                    // credits.
                    if (sid != null && !sid.isEmpty()) streamerId = sid;
                    // Falls back to the room_url extra only when the record has no roomUrl.
                    buildRoom(doc.getString("title"), url != null ? url : roomUrl);
                    // Tell the backend we joined; the live count updates below.
                    liveRepo.joinStream(streamId);
                    joined = true;
                    watchStream();
                    watchGifts();
                    refreshBalance();
                }
                @Override public void onError(String msg) {
                    Toast.makeText(LiveActivity.this, "Couldn't open the stream.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    }

    /** The stream record exists but isn't live any more. */
    private void showEndedMessage() {
        TextView t = new TextView(this);
        t.setText("📺\n\nThis live video has ended.");
        t.setTextColor(Color.WHITE);
        t.setTextSize(20f);
        t.setGravity(Gravity.CENTER);
        t.setBackgroundColor(0xFF0B0B0C);
        t.setPadding(Theme.dp(this, 32), Theme.dp(this, 200), Theme.dp(this, 32), 0);
        setContentView(t);
        // The ended notice stays up for 2.5 s before the screen closes on its own.
        main.postDelayed(this::finish, 2500);
    }

    // ---------------------------------------------------------------- room UI
    // Build the fullscreen room: the video, then the overlays (title, viewer
    // count, gift ticker, gift/end button) stacked on top of it.

    @SuppressLint("SetJavaScriptEnabled")
    private void buildRoom(String title, String url) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B0B0C);

        // --- The video room running inside a WebView ------------------------
        webView = new WebView(this);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Without this the room's audio/video would wait for a tap before playing.
        ws.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
        final Uri roomUri = url != null ? Uri.parse(url) : null;
        webView.setWebChromeClient(new WebChromeClient() {
            // Grant camera/mic requests coming from the room page's own origin.
            @Override public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(() -> {
                    try {
                        // Grants exactly the resources the page asked for, and only when its
                        // origin matches the room url. Any exception is swallowed, so the request
                        // is then neither granted nor denied.
                        if (isRoomOrigin(request.getOrigin(), roomUri)) request.grant(request.getResources());
                        else request.deny();
                    }
                    catch (Exception ignored) {}
                });
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Viewers join muted — appended as URL-fragment config overrides.
        String loadUrl = url;
        // Viewers only: the fragment is appended to the url as it stands, and the host's url is
        // loaded unchanged.
        if (!isStreamer) loadUrl = url + "#config.startWithAudioMuted=true&config.startWithVideoMuted=true";
        webView.loadUrl(loadUrl);

        // --- Top overlay: LIVE badge, viewer count, recent gift lines -------
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setBackgroundColor(0xAA0B0B0C);
        top.setPadding(Theme.dp(this, 14), Theme.dp(this, 12),
                Theme.dp(this, 14), Theme.dp(this, 10));
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topLp.gravity = Gravity.TOP;

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = new TextView(this);
        badge.setText("🔴 LIVE");
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(13f);
        badge.setTypeface(null, Typeface.BOLD);
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(0xFFE0245E);
        badgeBg.setCornerRadius(Theme.dp(this, 10));
        badge.setBackground(badgeBg);
        badge.setPadding(Theme.dp(this, 8), Theme.dp(this, 3), Theme.dp(this, 8), Theme.dp(this, 3));
        titleRow.addView(badge);
        TextView titleView = new TextView(this);
        titleView.setText("  " + (title != null && !title.isEmpty() ? title : "Live"));
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(16f);
        titleView.setTypeface(null, Typeface.BOLD);
        titleRow.addView(titleView);
        top.addView(titleRow);

        LinearLayout statsRow = new LinearLayout(this);
        statsRow.setOrientation(LinearLayout.HORIZONTAL);
        statsRow.setPadding(0, Theme.dp(this, 6), 0, 0);
        viewersView = new TextView(this);
        viewersView.setText("👁 0 watching");
        viewersView.setTextColor(0xFFD4AF37);
        viewersView.setTextSize(14f);
        statsRow.addView(viewersView);
        if (isStreamer) {
            coinsView = new TextView(this);
            coinsView.setText("   🪙 0 earned");
            coinsView.setTextColor(0xFFD4AF37);
            coinsView.setTextSize(14f);
            statsRow.addView(coinsView);
        } else {
            balanceView = new TextView(this);
            balanceView.setText("   🪙 …");
            balanceView.setTextColor(0xFFD4AF37);
            balanceView.setTextSize(14f);
            statsRow.addView(balanceView);
        }
        top.addView(statsRow);

        tickerBox = new LinearLayout(this);
        tickerBox.setOrientation(LinearLayout.VERTICAL);
        tickerBox.setPadding(0, Theme.dp(this, 6), 0, 0);
        top.addView(tickerBox);
        root.addView(top, topLp);

        // --- Where the flying reactions animate (sits over the video) -------
        animationLayer = new FrameLayout(this);
        FrameLayout.LayoutParams animLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(animationLayer, animLp);

        // --- Bottom button: viewers get "Send gift", the host gets "End live"
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams bottomLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomLp.gravity = Gravity.BOTTOM;
        bottomLp.setMargins(0, 0, 0, Theme.dp(this, 24));
        if (isStreamer) {
            Button endBtn = new Button(this);
            endBtn.setText("⏹ End live");
            endBtn.setTextColor(Color.WHITE);
            endBtn.setTextSize(16f);
            endBtn.setTypeface(null, Typeface.BOLD);
            GradientDrawable endBg = new GradientDrawable();
            endBg.setColor(0xFFE0245E);
            endBg.setCornerRadius(Theme.dp(this, 28));
            endBtn.setBackground(endBg);
            endBtn.setStateListAnimator(null);
            endBtn.setOnClickListener(v -> endLive());
            bottom.addView(endBtn);
        } else {
            Button giftBtn = Theme.goldButton(this, "🎁 Send gift");
            giftBtn.setOnClickListener(v -> showGiftPicker());
            bottom.addView(giftBtn);
        }
        root.addView(bottom, bottomLp);

        setContentView(root);
    }

    /** True when the requesting page has the same scheme, host and port as the room url. */
    private static boolean isRoomOrigin(Uri origin, Uri room) {
        // With no room url, or one lacking scheme or host, every camera/mic request is denied.
        if (origin == null || room == null || room.getHost() == null || room.getScheme() == null) return false;
        return room.getScheme().equalsIgnoreCase(origin.getScheme())
                && room.getHost().equalsIgnoreCase(origin.getHost())
                && portOf(room) == portOf(origin);
    }

    private static int portOf(Uri u) {
        int p = u.getPort();
        if (p != -1) return p;
        if ("https".equalsIgnoreCase(u.getScheme())) return 443;
        if ("http".equalsIgnoreCase(u.getScheme())) return 80;
        return -1;
    }

    // -------------------------------------------------- live data / ticker
    // The two Firestore listeners (stream doc for viewer count, gifts sub-
    // collection for the ticker).

    /** Follow the stream doc — viewer count, total coins, live/ended state. */
    private void watchStream() {
        streamListener = liveRepo.listenStream(streamId, new LiveRepository.StreamState() {
            @Override public void onUpdate(String status, long viewerCount, long totalCoins, String title) {
                // Views are touched here, so updates are posted to the main thread. An "ended"
                // status closes the screen for host and viewer alike.
                main.post(() -> {
                    viewersView.setText("👁 " + viewerCount + " watching");
                    // coinsView exists only in host mode. Viewers see balanceView instead.
                    if (coinsView != null) coinsView.setText("   🪙 " + totalCoins + " earned");
                    if ("ended".equals(status)) {
                        Toast.makeText(LiveActivity.this, "This live video has ended.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
            @Override public void onError(String msg) {}
        });
    }

    /**
     * Follow the gifts sub-collection. Gifts created more than a minute before
     * the screen opened are ignored, so old gifts don't all animate the moment
     * a viewer taps in.
     */
    private void watchGifts() {
        // Set before the listener is registered, so the first batch of callbacks already compares
        // against the opening time.
        giftWatchStart = System.currentTimeMillis();
        giftListener = liveRepo.listenGifts(streamId, new LiveRepository.GiftListener() {
            @Override public void onGift(String senderName, final LiveRepository.Gift gift, long createdAtMillis) {
                // A gift is dropped if it was created more than 60 s before this screen opened.
                // Opened at 1,000,000 ms: a gift stamped 939,999 is skipped, one stamped 940,000
                // is shown. Later gifts always pass.
                if (createdAtMillis < giftWatchStart - 60_000) return; // older gift, skipped
                main.post(() -> {
                    pushTicker(senderName + " sent " + gift.emoji + " " + gift.name);
                    flyGift(gift.emoji);
                });
            }
        });
    }

    /** Newest-first, capped at 3 lines so the header never grows tall. */
    private void pushTicker(String text) {
        // Newest goes to index 0, and anything past 3 is trimmed from the end. On the 4th gift the
        // oldest line drops off.
        tickerItems.add(0, text);
        while (tickerItems.size() > 3) tickerItems.remove(tickerItems.size() - 1);
        // The box is rebuilt from the list each time, so views always match tickerItems.
        tickerBox.removeAllViews();
        for (String s : tickerItems) {
            TextView t = new TextView(this);
            t.setText("🎁 " + s);
            t.setTextColor(Color.WHITE);
            t.setTextSize(13f);
            tickerBox.addView(t);
        }
    }

    /** The emoji flies across the screen at a random height, then is removed. */
    private void flyGift(String emoji) {
        if (animationLayer == null) return;
        TextView gift = new TextView(this);
        gift.setText(emoji);
        gift.setTextSize(64f);
        // Before layout the height is 0, so 800 is assumed. startY spans 40 to 40 + 0.6 × height.
        // With height 1000 that is 40–640 px from the top.
        int height = animationLayer.getHeight() > 0 ? animationLayer.getHeight() : 800;
        int startY = (int) (Math.random() * height * 0.6) + 40;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = startY;
        gift.setLayoutParams(lp);
        animationLayer.addView(gift);
        // Animate once laid out (width unknown until then).
        gift.post(() -> {
            int w = animationLayer.getWidth();
            // Runs from 200 px left of the screen to 200 px past the right edge, so the emoji
            // enters and leaves fully off-screen. It rises 120 px on the way.
            TranslateAnimation anim = new TranslateAnimation(-200, w + 200, 0, -120);
            anim.setDuration(2600);
            // Keeps the emoji at its end position until it is removed, rather than snapping back
            // to the start.
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation a) {}
                public void onAnimationRepeat(Animation a) {}
                public void onAnimationEnd(Animation a) {
                    // Each gift adds a view, so removing it here keeps the layer from growing.
                    animationLayer.removeView(gift);
                }
            });
            gift.startAnimation(anim);
        });
    }

    // ------------------------------------------------------------------- end
    // Host-only: mark the stream ended in Firestore.

    /** Host: end the stream and close the room. */
    private void endLive() {
        // finish() leads to onDestroy, which removes the listeners. As host, no leaveStream is
        // sent.
        liveRepo.endStream(streamId);
        Toast.makeText(this, "Stream ended.", Toast.LENGTH_SHORT).show();
        finish();
    }

    // ------------------------------------------------------------------ gifts
    // Viewer: pick a gift -> send it through LiveRepository.

    private void showGiftPicker() {
        LiveRepository.Gift[] gifts = LiveRepository.Gift.values();
        // One extra slot holds "Buy coins". Indexes 0..length-1 map to Gift.values() in order, and
        // index length opens the store.
        String[] items = new String[gifts.length + 1];
        for (int i = 0; i < gifts.length; i++) {
            items[i] = gifts[i].emoji + " " + gifts[i].name + " — " + gifts[i].cost + " coins";
        }
        items[gifts.length] = "🪙 Buy coins";
        new AlertDialog.Builder(this)
                .setTitle("Send a gift  (balance: " + me.coinBalance + " 🪙)")
                .setItems(items, (d, which) -> {
                    if (which == gifts.length) { openCoinStore(); return; }
                    sendGift(gifts[which]);
                })
                .show();
    }

    private void sendGift(final LiveRepository.Gift gift) {
        Toast.makeText(this, "Sending " + gift.emoji + "…", Toast.LENGTH_SHORT).show();
        liveRepo.sendGift(streamId, streamerId, me, gift, new LiveRepository.GiftCallback() {
            @Override public void onSent() {
                // Optimistic local balance — the refresh below corrects it.
                me.coinBalance = Math.max(0, me.coinBalance - gift.cost);
                refreshBalance();
                Toast.makeText(LiveActivity.this, gift.emoji + " sent!", Toast.LENGTH_SHORT).show();
            }
            @Override public void onError(String message) {
                // The insufficient-funds case is recognised only by this message prefix.
                if (message.startsWith("Not enough coins")) {
                    new AlertDialog.Builder(LiveActivity.this)
                            .setTitle("Not enough coins")
                            .setMessage(message + "\n\nBuy more coins to keep supporting your favorite streamers.")
                            .setPositiveButton("Buy coins", (d, w) -> openCoinStore())
                            .setNegativeButton("Cancel", null)
                            .show();
                } else {
                    Toast.makeText(LiveActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /** Re-read the coin balance and update the cached user and the header. */
    private void refreshBalance() {
        liveRepo.refreshCoins(me.id, new LiveRepository.CoinsCallback() {
            @Override public void onResult(long coins) {
                me.coinBalance = coins;
                // Posted to the main thread because it updates a view. balanceView is null in host
                // mode.
                main.post(() -> { if (balanceView != null) balanceView.setText("   🪙 " + coins); });
            }
            @Override public void onError(String message) {}
        });
    }

    private void openCoinStore() {
        startActivity(new Intent(this, CoinStoreActivity.class));
    }

    // ------------------------------------------------------------- go live
    // The gate flow a creator goes through: unlocked at 100 followers, then a
    // title prompt, then the actual start (which opens LiveActivity in host
    // mode). Static so launching it is one line from anywhere in the app.

    /** Gate on follower count, then ask for a title. */
    public static void attemptGoLive(Activity activity, User user) {
        Toast.makeText(activity, "Checking your followers…", Toast.LENGTH_SHORT).show();
        new LiveRepository().getFollowerCount(user.id, new LiveRepository.FollowersCallback() {
            @Override public void onResult(long followers) {
                // The 100-follower threshold also appears in the locked dialog's text and bar
                // maximum.
                if (followers >= 100) {
                    promptStreamTitle(activity, user);
                } else {
                    showLockedDialog(activity, followers);
                }
            }
            @Override public void onError(String message) {
                Toast.makeText(activity, "Couldn't check your followers — try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Not enough followers yet: show a progress bar toward the 100 goal. */
    private static void showLockedDialog(Activity activity, long followers) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = Theme.dp(activity, 20);
        body.setPadding(pad, pad, pad, pad);

        TextView msg = new TextView(activity);
        msg.setText("Going live unlocks at 100 followers — you have " + followers
                + ".\nKeep growing your audience!");
        msg.setTextColor(Color.WHITE);
        msg.setTextSize(15f);
        body.addView(msg);

        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // Clamped to the bar maximum. 250 followers fills the bar, while the label below still
        // reads "250 / 100 followers".
        bar.setProgress((int) Math.min(100L, followers));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.setMargins(0, Theme.dp(activity, 14), 0, 0);
        bar.setLayoutParams(barLp);
        body.addView(bar);

        TextView pct = new TextView(activity);
        pct.setText(followers + " / 100 followers");
        pct.setTextColor(0xFFD4AF37);
        pct.setTextSize(14f);
        pct.setGravity(Gravity.CENTER);
        pct.setPadding(0, Theme.dp(activity, 8), 0, 0);
        body.addView(pct);

        new AlertDialog.Builder(activity)
                .setTitle("🔴 Go Live")
                .setView(body)
                .setPositiveButton("OK", null)
                .show();
    }

    /** Got enough followers: ask for a stream title before opening the host room. */
    private static void promptStreamTitle(Activity activity, User me) {
        EditText input = Theme.darkField(activity, "Stream title");
        int pad = Theme.dp(activity, 20);
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setPadding(pad, pad, pad, 0);
        wrap.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(activity)
                .setTitle("🔴 Go Live")
                .setMessage("Give your stream a title:")
                .setView(wrap)
                .setPositiveButton("Start streaming", (d, w) -> {
                    String title = input.getText().toString().trim();
                    // A blank or whitespace-only title becomes "<name> is live!".
                    if (title.isEmpty()) title = me.name + " is live!";
                    startStreaming(activity, me, title);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Create the stream record, then open the host room. */
    private static void startStreaming(final Activity activity, final User me, String title) {
        Toast.makeText(activity, "Going live…", Toast.LENGTH_SHORT).show();
        new LiveRepository().startStream(me, title, new LiveRepository.StreamCallback() {
            @Override public void onStarted(String streamId, String roomUrl) {
                Intent i = new Intent(activity, LiveActivity.class);
                i.putExtra(EXTRA_STREAM_ID, streamId);
                i.putExtra(EXTRA_ROOM_URL, roomUrl);
                i.putExtra(EXTRA_IS_STREAMER, true);
                i.putExtra(EXTRA_STREAMER_ID, me.id);
                i.putExtra(EXTRA_TITLE, title);
                activity.startActivity(i);
                // When started from ComposeActivity, that screen is closed so leaving the room
                // doesn't return to it.
                if (activity instanceof ComposeActivity) activity.finish();
            }
            @Override public void onError(String message) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ------------------------------------------------------------ lifecycle
    // Back-at-the-room = the same as "End live" for a host (with a
    // confirmation, since viewers are mid-watch). A viewer leaving is
    // reported via leaveStream() in onDestroy instead.

    /** Host: confirm before ending so a stray back-swipe doesn't kill the broadcast. */
    @Override
    public void onBackPressed() {
        // For the host, back never closes directly. Ending only happens through the dialog's "End
        // live", which calls endLive.
        if (isStreamer) {
            new AlertDialog.Builder(this)
                    .setTitle("End your live stream?")
                    .setMessage("Your viewers will see that the stream has ended.")
                    .setPositiveButton("End live", (d, w) -> endLive())
                    .setNegativeButton("Keep streaming", null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Viewer leaving — let the backend decrement the viewer count.
        if (!isStreamer && joined && !left) { left = true; try { liveRepo.leaveStream(streamId); } catch (Exception ignored) {} }
        // Stop the Firestore listeners so nothing keeps running after the screen closes.
        if (streamListener != null) { streamListener.remove(); streamListener = null; }
        if (giftListener   != null) { giftListener.remove();   giftListener = null; }
        // Loading is stopped before the WebView is destroyed, and the field is nulled so nothing
        // reuses it afterwards.
        if (webView != null) { webView.stopLoading(); webView.destroy(); webView = null; }
        super.onDestroy();
    }
}
