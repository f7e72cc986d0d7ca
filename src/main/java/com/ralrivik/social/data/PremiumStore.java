/*
 * Tracks whether Empire Social Pro is unlocked by pairing a SharedPreferences cache with Google
 * Play Billing for one monthly subscription. Screens read the cached flag through the static
 * isPremium. The purchase path runs through the singleton: ensureConnected, then
 * queryPremiumProduct, then launchSubscribe with the returned ProductDetails. The result comes
 * back through the client's PurchasesUpdatedListener into handlePurchases, which acknowledges the
 * purchase if needed, writes the cache and reports to the stored pendingCallback on the main
 * looper. revalidateOnStart re-syncs the cache from owned purchases unless the test unlock is on.
 * Billing exceptions are caught and turned into error callbacks or false results.
 */
package com.ralrivik.social.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Empire Social Pro (Premium) — Google Play Billing wrapper.
 *
 * When Play Billing can't connect, calls report "unavailable" instead of
 * throwing, and premium falls back to:
 *   1) the locally cached premium flag, and
 *   2) a test unlock flag.
 *
 * Billing calls are wrapped so an unavailable store never crashes the app.
 */
public class PremiumStore {

    /** Subscription product id. */
    public static final String PRODUCT_PREMIUM_MONTHLY = "empire_social_premium_monthly";

    /**
     * Preferences file shared by the cached premium flag and the test unlock flag.
     */
    private static final String PREFS         = "empire_social_settings";
    /**
     * Written by cachePremium and setTestUnlock, and read by isPremium.
     */
    private static final String KEY_PREMIUM   = "premium_cached";
    /**
     * While true, isPremium returns true, and revalidateOnStart leaves KEY_PREMIUM untouched.
     */
    private static final String KEY_TEST      = "premium_test";

    /**
     * Created lazily by get(), so every caller shares one client, connection state and
     * pendingCallback.
     */
    private static PremiumStore instance;
    /**
     * Built on the first ensureConnected call and reused across reconnects. endConnection sets it
     * back to null so the next connect builds a fresh client.
     */
    private BillingClient billingClient;
    /**
     * Set from the setup result and cleared on disconnect or endConnection. isReady also asks the
     * client, so a stale true alone is not enough.
     */
    private boolean connected = false;
    /**
     * Main-looper handler that postOnMain and postError use to run callbacks on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // Purchase flow callback so the activity can react once a purchase lands.
    private PurchaseCallback pendingCallback;
    // Last human-readable reason the store can't load.
    private String lastUnavailableMessage;

    /**
     * Only one is held at a time. Each user takes it and clears it before calling, so a stored
     * callback fires at most once.
     */
    public interface PurchaseCallback {
        void onSubscribed();          // premium has been granted (cached flag already set)
        void onError(String message);
    }

    /**
     * ensureConnected also takes this type as its failure callback, where only onError is used.
     */
    public interface ProductCallback {
        void onResult(ProductDetails details);
        void onError(String reason);
    }

    public interface ValidateCallback {
        void onResult(boolean premium);
    }

    private PremiumStore() {}

    /**
     * Synchronized so two threads calling first at the same time still end up sharing one
     * instance.
     */
    public static synchronized PremiumStore get() {
        if (instance == null) instance = new PremiumStore();
        return instance;
    }

    // ── cached flag (used everywhere) ─────────────────────────────────────────

    private static SharedPreferences prefs(Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * CACHED premium flag only — fast and NEVER touches Play Billing.
     */
    public static boolean isPremium(Context ctx) {
        // True when either flag is set, so the test unlock grants premium even if the cached flag
        // is false.
        return prefs(ctx).getBoolean(KEY_PREMIUM, false) || prefs(ctx).getBoolean(KEY_TEST, false);
    }

    /** True if the test unlock is on. */
    public static boolean isTestUnlocked(Context ctx) {
        return prefs(ctx).getBoolean(KEY_TEST, false);
    }

    /** Test unlock toggle. Also sets the cached premium flag to the same value. */
    public static void setTestUnlock(Context ctx, boolean on) {
        // Both keys get the same value, so turning the test unlock off also clears the cached
        // premium flag until a revalidation writes it again.
        prefs(ctx).edit().putBoolean(KEY_TEST, on).putBoolean(KEY_PREMIUM, on).apply();
    }

    private static void cachePremium(Context ctx, boolean premium) {
        prefs(ctx).edit().putBoolean(KEY_PREMIUM, premium).apply();
    }

    // ── connection ────────────────────────────────────────────────────────────

    public boolean isReady() {
        // Needs the local flag, a client and the client's own readiness. Any exception counts as
        // not ready.
        try { return connected && billingClient != null && billingClient.isReady(); }
        catch (Exception e) { return false; }
    }

    public String lastUnavailableMessage() { return lastUnavailableMessage; }

    /**
     * Connect to Play Billing if not already. {@code onReady} fires when the
     * store is ready; {@code onUnavailable} fires with a reason if setup fails.
     * Never throws.
     */
    public void ensureConnected(Context ctx, final Runnable onReady, final ProductCallback onUnavailable) {
        try {
            // When already ready, onReady runs at once on the caller's thread instead of being
            // posted to the main looper.
            if (isReady()) { onReady.run(); return; }

            final Context appCtx = ctx.getApplicationContext();
            // The client is built only once, so its purchase listener stays bound to the
            // application context from the first call.
            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(appCtx)
                        .setListener(new PurchasesUpdatedListener() {
                            @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                                handlePurchases(appCtx, result, purchases);
                            }
                        })
                        .enablePendingPurchases()
                        .build();
            }
            billingClient.startConnection(new BillingClientStateListener() {
                @Override public void onBillingSetupFinished(BillingResult result) {
                    // Any response code other than OK leaves connected false and reports the
                    // unavailable message.
                    connected = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    if (connected) {
                        // Posted to the main looper so the continuation runs on the main thread.
                        main.post(onReady);
                    } else {
                        lastUnavailableMessage = "Premium activates after the Play Store launch.";
                        postError(onUnavailable, lastUnavailableMessage);
                    }
                }

                @Override public void onBillingServiceDisconnected() {
                    // After a disconnect isReady returns false, so the next ensureConnected starts
                    // a new connection.
                    connected = false;
                }
            });
        } catch (Exception e) {
            // Reached if building the client or starting the connection throws. onUnavailable then
            // gets the same message as a failed setup.
            lastUnavailableMessage = "Premium activates after the Play Store launch.";
            postError(onUnavailable, lastUnavailableMessage);
        }
    }

    // ── product ───────────────────────────────────────────────────────────────

    /** Query the Empire Social Pro subscription's ProductDetails. */
    public void queryPremiumProduct(final ProductCallback cb) {
        // Fails synchronously with "unavailable" when not connected, so callers must run
        // ensureConnected first.
        if (!isReady()) { cb.onError("unavailable"); return; }
        try {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PRODUCT_PREMIUM_MONTHLY)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(products).build();
            billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                @Override public void onProductDetailsResponse(BillingResult result,
                                                               List<ProductDetails> details) {
                    // Only one product id is requested, so the first entry is the subscription. An
                    // OK result with an empty list still counts as an error.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && details != null && !details.isEmpty()) {
                        cb.onResult(details.get(0));
                    } else {
                        cb.onError("unavailable");
                    }
                }
            });
        } catch (Exception e) { cb.onError("unavailable"); }
    }

    /** Formatted price like "$4.99/month" or null. */
    public static String formattedPrice(ProductDetails product) {
        try {
            List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
            // Returns null when the product has no subscription offers.
            if (offers == null || offers.isEmpty()) return null;
            List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
            if (phases == null || phases.isEmpty()) return null;
            String price = phases.get(0).getFormattedPrice();
            String period = phases.get(0).getBillingPeriod();
            // billingPeriod is ISO-8601 e.g. "P1M"
            if (period != null && period.contains("M")) return price + "/month";
            return price;
        } catch (Exception e) { return null; }
    }

    // ── purchase ──────────────────────────────────────────────────────────────

    /** Launch the Play Billing flow for the subscription. */
    public void launchSubscribe(Activity activity, ProductDetails product, PurchaseCallback cb) {
        // Stored before launch so handlePurchases can find it later. A second launch replaces a
        // callback that has not fired yet.
        this.pendingCallback = cb;
        try {
            String offerToken = null;
            List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
            // Uses the first offer's token. If there are no offers, the params are built without a
            // token.
            if (offers != null && !offers.isEmpty()) offerToken = offers.get(0).getOfferToken();

            BillingFlowParams.ProductDetailsParams.Builder b = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(product);
            if (offerToken != null) b.setOfferToken(offerToken);

            List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
            paramsList.add(b.build());

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(paramsList).build();

            // If no client was ever built, or endConnection cleared it, this call throws and the
            // catch below reports the error.
            BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
            // A failed launch reports onError synchronously on the caller's thread, not through
            // the main handler.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                PurchaseCallback pcb = pendingCallback;
                pendingCallback = null;
                if (pcb != null) pcb.onError("Subscription couldn't start.");
            }
        } catch (Exception e) {
            PurchaseCallback pcb = pendingCallback;
            pendingCallback = null;
            if (pcb != null) pcb.onError("Subscription couldn't start.");
        }
    }

    /**
     * Called for every purchase update from the client. When the purchase did not start from
     * launchSubscribe, cb is null and only the cache changes.
     */
    private void handlePurchases(Context appCtx, BillingResult result, List<Purchase> purchases) {
        PurchaseCallback cb = pendingCallback;
        // Cleared right away so a later update cannot report to the same caller again.
        pendingCallback = null;

        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            // A user cancel is dropped silently. Any other failure, or a null list, posts
            // "Subscription failed.".
            if (cb != null && result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                postOnMain(new Runnable() { @Override public void run() {
                    cb.onError("Subscription failed.");
                }});
            }
            return;
        }

        for (final Purchase purchase : purchases) {
            // Skips other products and any purchase not in the PURCHASED state, so a pending
            // purchase grants nothing. If no purchase qualifies, the loop ends without calling cb.
            if (!isPremiumPurchase(purchase)) continue;
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;

            // An unacknowledged purchase is acknowledged first. grantPremium runs when the
            // acknowledge response arrives, and also if the acknowledge call throws.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                try {
                    billingClient.acknowledgePurchase(ack, new AcknowledgePurchaseResponseListener() {
                        @Override public void onAcknowledgePurchaseResponse(BillingResult r) {
                            grantPremium(appCtx, cb);
                        }
                    });
                } catch (Exception e) {
                    grantPremium(appCtx, cb);
                }
            } else {
                grantPremium(appCtx, cb);
            }
            // Stops after the first qualifying purchase, so cb gets a single onSubscribed.
            return;
        }
    }

    private boolean isPremiumPurchase(Purchase purchase) {
        try {
            // Matches when the purchase's product list includes the subscription id. An exception
            // counts as no match.
            return purchase.getProducts() != null
                    && purchase.getProducts().contains(PRODUCT_PREMIUM_MONTHLY);
        } catch (Exception e) { return false; }
    }

    private void grantPremium(Context appCtx, final PurchaseCallback cb) {
        // The cache is written before the callback is posted, so onSubscribed already sees
        // isPremium true.
        cachePremium(appCtx, true);
        if (cb != null) postOnMain(new Runnable() { @Override public void run() {
            cb.onSubscribed();
        }});
    }

    // ── validation ────────────────────────────────────────────────────────────

    /**
     * On app start, re-query owned purchases and re-sync the cached flag.
     * The cached flag is left alone while the test unlock is on. Never throws.
     */
    public void revalidateOnStart(Context ctx) {
        final Context appCtx = ctx.getApplicationContext();
        // Once connected, this looks up owned purchases. Without the test unlock, the result
        // overwrites the cache, including setting it to false when nothing is owned.
        ensureConnected(appCtx, new Runnable() { @Override public void run() {
            queryOwnedPremium(new ValidateCallback() {
                @Override public void onResult(boolean premium) {
                    if (!isTestUnlocked(appCtx)) cachePremium(appCtx, premium);
                }
            });
        }}, new ProductCallback() {
            @Override public void onResult(ProductDetails details) {}
            @Override public void onError(String reason) {}
        });
    }

    /** Async check whether a purchased premium subscription is owned. */
    public void queryOwnedPremium(final ValidateCallback cb) {
        // Reports false synchronously when not connected.
        if (!isReady()) { cb.onResult(false); return; }
        try {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS).build();
            billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                @Override public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                    boolean premium = false;
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        // Any premium subscription in the PURCHASED state counts. Acknowledgement
                        // is not checked here.
                        for (Purchase p : purchases) {
                            if (isPremiumPurchase(p)
                                    && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                premium = true; break;
                            }
                        }
                    }
                    // A non-OK response or a null list also yields false.
                    cb.onResult(premium);
                }
            });
        } catch (Exception e) { cb.onResult(false); }
    }

    private void postError(final ProductCallback cb, final String reason) {
        // A null callback is allowed and simply skips the report.
        if (cb == null) return;
        postOnMain(new Runnable() { @Override public void run() { cb.onError(reason); }});
    }

    private void postOnMain(Runnable r) { main.post(r); }

    /** Releases the billing connection. */
    public void endConnection() {
        // Exceptions from closing are ignored, and the fields are reset either way so the next
        // ensureConnected builds a new client.
        try { if (billingClient != null) billingClient.endConnection(); }
        catch (Exception ignored) {}
        billingClient = null;
        connected = false;
    }
}
