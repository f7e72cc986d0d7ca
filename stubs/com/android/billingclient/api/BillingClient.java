// Stands in for Google Play Billing (com.android.billingclient:billing): a plain store that, as
// shipped, is unavailable and never takes a payment. Only openStoreForTests opens it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Connection to the store. Every result reaches its listener on the main thread. */
public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // The store, shared by every client in the process. null = not open (as shipped).
    private static List<ProductDetails> storeProducts;
    private static final List<Purchase> owned = new ArrayList<>();

    /**
     * FOR TESTS ONLY: nothing in the app calls this. Opens the store with these products (null
     * closes it again, as shipped) and forgets every earlier purchase. While open, purchase flows
     * go through: each is paid at once.
     */
    public static void openStoreForTests(List<ProductDetails> products) {
        storeProducts = products != null ? new ArrayList<>(products) : null;
        owned.clear();
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, since every purchase in this stub is paid at once and never pending.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without any checks, whereas Play Billing's build throws when no listener is set
         * or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startConnection(final BillingClientStateListener l) {
        // Readiness is settled at once from whether the store is open, and no disconnect is ever
        // reported; Play Billing connects to the Play service and can later call
        // onBillingServiceDisconnected.
        ready = storeProducts != null;
        final BillingResult result = ready
                ? BillingResult.of(BillingResponseCode.OK)
                : BillingResult.of(BillingResponseCode.BILLING_UNAVAILABLE);
        post(() -> l.onBillingSetupFinished(result));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    private static BillingResult disconnected() {
        return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static ProductDetails offered(String productId) {
        if (storeProducts == null) return null;
        for (ProductDetails d : storeProducts) if (d.getProductId().equals(productId)) return d;
        return null;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener l) {
        if (!ready) {
            post(() -> l.onProductDetailsResponse(disconnected(), Collections.emptyList()));
            return;
        }
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            ProductDetails d = offered(p.productId);
            if (d != null && d.getProductType().equals(p.productType)) found.add(d);
        }
        post(() -> l.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK), found));
    }

    /** Pays for the first product at once; the purchase then reaches the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen appears and the activity is ignored, so the store charges at once;
        // Play Billing shows its purchase UI and reports the user's choice later, including
        // USER_CANCELED.
        if (!ready) return disconnected();
        ProductDetails d = offered(params.productDetailsParamsList.get(0).productDetails.getProductId());
        if (d == null) return BillingResult.of(BillingResponseCode.ITEM_UNAVAILABLE);
        for (Purchase p : owned) {
            if (p.getProducts().contains(d.getProductId())) {
                return BillingResult.of(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
        }
        final Purchase purchase = new Purchase(d.getProductId(), d.getProductType(),
                UUID.randomUUID().toString());
        owned.add(purchase);
        post(() -> listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK),
                Collections.singletonList(purchase)));
        return BillingResult.of(BillingResponseCode.OK);
    }

    private static Purchase ownedByToken(String token) {
        for (Purchase p : owned) if (p.getPurchaseToken().equals(token)) return p;
        return null;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener l) {
        if (!ready) { post(() -> l.onAcknowledgePurchaseResponse(disconnected())); return; }
        Purchase p = ownedByToken(params.purchaseToken);
        // Purchases left unacknowledged stay owned here, whereas Play Billing refunds and revokes
        // them after three days.
        if (p != null) p.acknowledged = true;
        final BillingResult r = p != null ? BillingResult.of(BillingResponseCode.OK)
                : BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> l.onAcknowledgePurchaseResponse(r));
    }

    /** Consuming removes the purchase, so the product can be bought again. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        if (!ready) { post(() -> l.onConsumeResponse(disconnected(), params.purchaseToken)); return; }
        Purchase p = ownedByToken(params.purchaseToken);
        if (p != null) owned.remove(p);
        final BillingResult r = p != null ? BillingResult.of(BillingResponseCode.OK)
                : BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> l.onConsumeResponse(r, params.purchaseToken));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener l) {
        if (!ready) {
            post(() -> l.onQueryPurchasesResponse(disconnected(), Collections.emptyList()));
            return;
        }
        final List<Purchase> found = new ArrayList<>();
        for (Purchase p : owned) if (p.productType.equals(params.productType)) found.add(p);
        post(() -> l.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK), found));
    }
}
