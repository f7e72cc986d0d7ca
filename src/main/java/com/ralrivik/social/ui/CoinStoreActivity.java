/*
 * Builds the coin store screen in code, shows the cached user's coin balance, and sells coin packs
 * through the Play Billing library. onCreate draws the layout and starts two async paths.
 * refreshBalance reads the repository, and connectBilling queries the pack products once setup
 * succeeds and adds one button per pack. A button launches the billing flow, and results come back
 * to onPurchasesUpdated. It credits each purchased pack through the repository, and only after
 * that succeeds consumes it and refreshes the balance. A failed billing setup or product query
 * shows a not-available note in place of the packs.
 */
package com.ralrivik.social.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.ralrivik.social.data.model.User;
import com.ralrivik.social.data.repository.AuthRepository;
import com.ralrivik.social.data.repository.LiveRepository;
import com.ralrivik.social.util.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Coin store: the signed-in user's balance and coin packs sold as one-time products on Google
 * Play. A pack is credited only once Play reports it purchased, then consumed so it can be
 * bought again.
 */
public class CoinStoreActivity extends BaseActivity {

    /** Coin pack product ids; the number after the prefix is the pack size. */
    private static final String PACK_PREFIX = "empire_social_coins_";
    /**
     * Used both as the product query list and as the list coinsFor checks; the id ending in 500 is
     * worth 500 coins.
     */
    private static final List<String> PACKS = Arrays.asList(
            PACK_PREFIX + "100", PACK_PREFIX + "500", PACK_PREFIX + "1000");

    /**
     * The cached signed-in user; refreshBalance updates its coinBalance in place.
     */
    private User me;
    private LiveRepository liveRepo;
    /**
     * Created in connectBilling and ended in onDestroy.
     */
    private BillingClient billing;

    private TextView balanceView, noteView;
    private LinearLayout packsBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = AuthRepository.getCachedUser();
        // Coins belong to an account: without a signed-in user there is nothing to show.
        if (me == null) { finish(); return; }
        liveRepo = new LiveRepository();

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0B0B0C);
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Theme.dp(this, 24);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("🪙 Coin Store");
        title.setTextColor(0xFFD4AF37);
        title.setTextSize(24);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText("Coins let you send gifts to streamers while they're live.");
        sub.setTextColor(0xFF9A9A9E);
        sub.setTextSize(14);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, Theme.dp(this, 6), 0, 0);
        root.addView(sub);

        balanceView = new TextView(this);
        balanceView.setText("Balance: " + me.coinBalance + " 🪙");
        balanceView.setTextColor(0xFFFFFFFF);
        balanceView.setTextSize(20);
        balanceView.setGravity(Gravity.CENTER);
        balanceView.setPadding(0, Theme.dp(this, 20), 0, Theme.dp(this, 20));
        root.addView(balanceView);

        // Filled with one button per pack once Google Play returns them.
        packsBox = new LinearLayout(this);
        packsBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(packsBox);

        noteView = new TextView(this);
        noteView.setText("Loading coin packs…");
        noteView.setTextColor(0xFF9A9A9E);
        noteView.setTextSize(13);
        noteView.setGravity(Gravity.CENTER);
        noteView.setPadding(0, Theme.dp(this, 12), 0, 0);
        root.addView(noteView);

        scroll.addView(root);
        setContentView(scroll);

        // The balance first shows the cached figure, and is replaced once the repository answers.
        refreshBalance();
        connectBilling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early without a user.
        if (billing != null) billing.endConnection();
    }

    private void refreshBalance() {
        liveRepo.refreshCoins(me.id, new LiveRepository.CoinsCallback() {
            @Override public void onResult(long coins) {
                me.coinBalance = coins;
                balanceView.setText("Balance: " + coins + " 🪙");
            }
            // Errors are ignored, so the last shown balance stays.
            @Override public void onError(String message) {}
        });
    }

    // ── Google Play ───────────────────────────────────────────────────────────

    private void connectBilling() {
        billing = BillingClient.newBuilder(getApplicationContext())
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases()
                .build();
        billing.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                // A successful setup goes on to the product query; any other response code shows
                // the not-available note.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) queryPacks();
                else showUnavailable();
            }
            // Nothing is done on disconnect; buttons already shown stay in place.
            @Override public void onBillingServiceDisconnected() {}
        });
    }

    private void showUnavailable() {
        packsBox.removeAllViews();
        noteView.setText("Coin packs activate after the Play Store launch.");
    }

    private void queryPacks() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Each pack is asked for as a one-time (INAPP) product.
        for (String id : PACKS) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        billing.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, details) -> {
                    // An empty or null product list is treated the same as a failed query.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                            || details == null || details.isEmpty()) {
                        showUnavailable();
                        return;
                    }
                    // Cleared before adding, so a repeated query doesn't double the buttons.
                    packsBox.removeAllViews();
                    for (ProductDetails d : details) addPackButton(d);
                    noteView.setText("Paid through Google Play.");
                });
    }

    private void addPackButton(final ProductDetails product) {
        // A product without a one-time offer gets an empty price, giving a label such as "100
        // coins — ".
        String price = product.getOneTimePurchaseOfferDetails() != null
                ? product.getOneTimePurchaseOfferDetails().getFormattedPrice() : "";
        Button b = Theme.goldButton(this, coinsFor(product.getProductId()) + " coins — " + price);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Theme.dp(this, 10), 0, 0);
        b.setLayoutParams(lp);
        // The button keeps its own product, so a tap buys exactly that pack.
        b.setOnClickListener(v -> buy(product));
        packsBox.addView(b);
    }

    private void buy(ProductDetails product) {
        BillingFlowParams.ProductDetailsParams p = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product).build();
        BillingResult r = billing.launchBillingFlow(this, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(p)).build());
        // Only a failure to start the flow is shown here; the purchase outcome arrives later in
        // onPurchasesUpdated.
        if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(this, "Purchase couldn't start.", Toast.LENGTH_SHORT).show();
        }
    }

    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            // A user cancel is silent; any other failure, or an OK result with a null list, shows
            // "Purchase failed."
            if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                Toast.makeText(this, "Purchase failed.", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        for (Purchase purchase : purchases) {
            // Purchases in any state other than PURCHASED, such as pending, are not credited here.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) credit(purchase);
        }
    }

    /** Credit a paid pack, then consume it so the same pack can be bought again. */
    private void credit(final Purchase purchase) {
        long coins = 0;
        // Adds up the size of every product in the purchase: one 500 pack gives 500, and ids
        // outside PACKS count 0.
        for (String id : purchase.getProducts()) coins += coinsFor(id);
        // A purchase with no known pack is neither credited nor consumed.
        if (coins <= 0) return;
        final long added = coins;
        liveRepo.creditPurchase(me.id, added, new LiveRepository.GiftCallback() {
            @Override public void onSent() {
                // Consumed only after the credit succeeds, so a failed credit leaves the purchase
                // unconsumed.
                billing.consumeAsync(ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), (r, token) -> {});
                refreshBalance();
                Toast.makeText(CoinStoreActivity.this, "+" + added + " coins 🪙", Toast.LENGTH_SHORT).show();
            }
            @Override public void onError(String message) {
                Toast.makeText(CoinStoreActivity.this, "Couldn't add your coins: " + message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Pack size from the product id; 0 for anything that isn't one of our packs. */
    private static long coinsFor(String productId) {
        // Only the listed ids reach parseLong, so the suffix is always a number: the id ending in
        // 1000 gives 1000.
        if (!PACKS.contains(productId)) return 0;
        return Long.parseLong(productId.substring(PACK_PREFIX.length()));
    }
}
