/*
 * Shows a bottom-sheet dialog that offers a subscription, then fills in the price and purchase
 * action asynchronously through the PremiumStore singleton. The sheet appears at once with a
 * placeholder price and a disabled Subscribe button. queryProduct is passed to ensureConnected,
 * and when it returns a product it sets the price text and wires the button to launchSubscribe. A
 * failure to connect and a failure of the product query both run showUnavailable, which keeps the
 * button disabled. A completed purchase dismisses the sheet and runs onGranted. The optional
 * onDismissed runs on any dismissal while the user is still not premium.
 */
package com.ralrivik.social.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.ralrivik.social.data.PremiumStore;
import com.ralrivik.social.util.Theme;

/**
 * Gold "Empire Premium" upsell bottom sheet (dark bg, gold border, handle line,
 * gold pill button).
 *
 * <p>The subscription product is loaded from Google Play through {@link PremiumStore}.
 * The Subscribe button stays disabled until the product is available; if connecting or
 * the product query fails, the sheet shows a not-yet-available state.
 */
public final class PremiumPaywall {

    /**
     * No instances; the sheet is only reached through the static show methods.
     */
    private PremiumPaywall() { }

    /** Show the paywall. {@code onGranted} runs after a successful subscription. */
    public static void show(final Activity activity, final Runnable onGranted) {
        // Passing null for onDismissed means no dismiss listener is installed.
        show(activity, onGranted, null);
    }

    public static void show(final Activity activity, final Runnable onGranted, final Runnable onDismissed) {
        final PremiumStore store = PremiumStore.get();

        final Dialog dlg = new Dialog(activity);
        // Must come before setContentView; Android rejects window feature requests after content
        // is added.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // A transparent window background hides the default dialog frame, so only the rounded
            // GradientDrawable on root is visible.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = Theme.dp(activity, 24);
        root.setPadding(p, Theme.dp(activity, 16), p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF0B0B0C);
        float r = Theme.dp(activity, 24);
        // The array holds four x/y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left. Only the top corners are rounded to 24dp, and the bottom sits square
        // against the screen edge.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        bg.setStroke(Theme.dp(activity, 1), 0xFFD4AF37);
        root.setBackground(bg);

        // Handle line.
        TextView handle = new TextView(activity);
        handle.setText("▬▬▬");
        handle.setTextColor(0xFF9A9A9E);
        handle.setGravity(Gravity.CENTER);
        root.addView(handle);

        // Crown + title.
        TextView crown = new TextView(activity);
        crown.setText("👑");
        crown.setTextSize(40);
        crown.setGravity(Gravity.CENTER);
        root.addView(crown);

        TextView title = new TextView(activity);
        title.setText("Empire Premium");
        title.setTextColor(0xFFD4AF37);
        title.setTextSize(22);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        // Value prop.
        TextView sub = new TextView(activity);
        sub.setText("Premium unlocks group chats + group video calls with more than 4 people. "
                + "Free members still enjoy 1:1 calls and video calls with up to 4 people.");
        sub.setTextColor(Color.WHITE);
        sub.setTextSize(14);
        sub.setLineSpacing(0, 1.25f);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.setMargins(0, Theme.dp(activity, 10), 0, 0);
        sub.setLayoutParams(slp);
        root.addView(sub);

        // Price card (filled when the Play product loads).
        final TextView price = new TextView(activity);
        price.setText("Loading price…");
        price.setTextColor(0xFFD4AF37);
        price.setTextSize(18);
        price.setTypeface(null, Typeface.BOLD);
        price.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        plp.setMargins(0, Theme.dp(activity, 12), 0, 0);
        price.setLayoutParams(plp);
        root.addView(price);

        TextView billingNote = new TextView(activity);
        billingNote.setTextColor(0xFF9A9A9E);
        billingNote.setTextSize(12);
        billingNote.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.setMargins(0, Theme.dp(activity, 6), 0, 0);
        billingNote.setLayoutParams(blp);
        root.addView(billingNote);

        // Subscribe button (disabled until Google Play returns a product).
        final Button subscribeBtn = Theme.goldButton(activity, "Subscribe");
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMargins(0, Theme.dp(activity, 14), 0, 0);
        subscribeBtn.setLayoutParams(clp);
        // Only the product result in queryProduct enables the button; failure paths leave it
        // disabled.
        subscribeBtn.setEnabled(false);
        root.addView(subscribeBtn);

        Button later = new Button(activity);
        later.setText("Maybe later");
        later.setTextColor(0xFFD4AF37);
        later.setBackgroundColor(Color.TRANSPARENT);
        later.setOnClickListener(new View.OnClickListener() {
            // dismiss() fires the dismiss listener, so "Maybe later" also counts toward
            // onDismissed.
            @Override public void onClick(View v) { dlg.dismiss(); }
        });
        root.addView(later);

        dlg.setContentView(root);
        if (onDismissed != null) {
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface d) {
                    // Premium status is checked at dismissal time. A dismiss that follows a
                    // purchase skips onDismissed whenever isPremium already reports true.
                    if (!PremiumStore.isPremium(activity)) onDismissed.run();
                }
            });
        }
        // Shown before billing answers, so the "Loading price…" placeholder is visible while the
        // store connects.
        dlg.show();

        // Google Play pricing is the source — show a clear state until it's live.
        final Runnable showUnavailable = new Runnable() {
            @Override public void run() {
                price.setText("Premium monthly");
                billingNote.setText("Premium activates after the Play Store launch.");
                subscribeBtn.setEnabled(false);
                subscribeBtn.setText("Subscribe (not on Play yet)");
            }
        };

        final Runnable queryProduct = new Runnable() {
            @Override public void run() {
                store.queryPremiumProduct(new PremiumStore.ProductCallback() {
                    @Override public void onResult(final ProductDetails product) {
                        String formatted = PremiumStore.formattedPrice(product);
                        // formattedPrice can return null, in which case the generic label stands
                        // in for a numeric price.
                        price.setText(formatted != null ? formatted : "Premium monthly");
                        subscribeBtn.setEnabled(true);
                        // The listener is attached only here, so each click uses the
                        // ProductDetails from this query result.
                        subscribeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                // Disabled for the whole purchase flow to block a second launch;
                                // only onError turns it back on.
                                subscribeBtn.setEnabled(false);
                                subscribeBtn.setText("Opening Play…");
                                store.launchSubscribe(activity, product, new PremiumStore.PurchaseCallback() {
                                    @Override public void onSubscribed() {
                                        Toast.makeText(activity, "Welcome to Empire Premium! 👑",
                                                Toast.LENGTH_LONG).show();
                                        // The sheet closes before onGranted runs, so the caller's
                                        // follow-up happens with the paywall gone.
                                        dlg.dismiss();
                                        if (onGranted != null) onGranted.run();
                                    }
                                    @Override public void onError(String message) {
                                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                        // Restores the label that was changed to "Opening Play…"
                                        // when the click started the purchase.
                                        subscribeBtn.setEnabled(true);
                                        subscribeBtn.setText("Subscribe");
                                    }
                                });
                            }
                        });
                    }
                    @Override public void onError(String message) { showUnavailable.run(); }
                });
            }
        };

        // Connect to Google Play first; if that (or the product query) fails, show the
        // not-yet-launched state rather than a stuck price.
        store.ensureConnected(activity, queryProduct, new PremiumStore.ProductCallback() {
            // Left empty because the product is loaded in queryProduct; this callback only handles
            // a failure to connect.
            @Override public void onResult(ProductDetails product) { }
            @Override public void onError(String message) { showUnavailable.run(); }
        });
    }
}
