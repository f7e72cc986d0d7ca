package com.ralrivik.social.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.ralrivik.social.RepoTestSupport;
import com.ralrivik.social.data.PremiumStore;
import com.ralrivik.social.data.model.User;
import com.ralrivik.social.data.repository.AuthRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * The subscription has the period "P1M", which the paywall shows as "$4.99/month". The coin
     * packs have no period; their prices appear in labels such as "500 coins — $4.99".
     */
    private static final List<ProductDetails> PRODUCTS = Arrays.asList(
            ProductDetails.forTests(PremiumStore.PRODUCT_PREMIUM_MONTHLY, BillingClient.ProductType.SUBS, "$4.99", "P1M"),
            ProductDetails.forTests("empire_social_coins_100", BillingClient.ProductType.INAPP, "$0.99", null),
            ProductDetails.forTests("empire_social_coins_500", BillingClient.ProductType.INAPP, "$4.99", null));

    @Before
    public void reset() {
        FirebaseFirestore.getInstance().clearPersistence();
        BillingClient.openStoreForTests(null);   // as shipped
        // The PremiumStore instance from get() lives across tests, so its connection is ended here
        // too.
        PremiumStore.get().endConnection();
    }

    private static void idle() { ShadowLooper.idleMainLooper(); }

    /**
     * Matches on text only, not hint, and ignores visibility.
     */
    private static TextView find(View root, String s) {
        if (root instanceof TextView && s.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static View screen(Activity a) { return a.getWindow().getDecorView(); }

    private static CoinStoreActivity openCoinStore() {
        CoinStoreActivity a = Robolectric.buildActivity(CoinStoreActivity.class).setup().get();
        idle();
        return a;
    }

    /** Shows the paywall over a plain activity; returns its dialog's views. */
    private static View showPaywall(Activity host, Runnable onGranted) {
        PremiumPaywall.show(host, onGranted);
        // Lets the paywall finish its work before the dialog's views are read. getLatestDialog
        // returns the most recently shown dialog.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    /**
     * Reads users/{uid} once. The one-slot array lets the listener hand back the snapshot, and
     * idle runs that listener. If the read has not completed, doc[0] is still null and the next
     * line throws.
     */
    private static long balance(String uid) {
        final DocumentSnapshot[] doc = new DocumentSnapshot[1];
        FirebaseFirestore.getInstance().collection("users").document(uid).get()
                .addOnSuccessListener(s -> doc[0] = s);
        idle();
        return doc[0].getLong("coinBalance");
    }

    @Test
    public void asShippedNothingIsSold() {
        User me = RepoTestSupport.signUp("Buyer");
        CoinStoreActivity store = openCoinStore();
        assertNotNull(find(screen(store), "Coin packs activate after the Play Store launch."));
        assertNotNull(find(screen(store), "Balance: 100 🪙"));
        assertNull(find(screen(store), "100 coins — $0.99"));

        View sheet = showPaywall(store, null);
        TextView subscribe = find(sheet, "Subscribe (not on Play yet)");
        assertNotNull(subscribe);
        assertFalse(subscribe.isEnabled());
        assertFalse(PremiumStore.isPremium(store));
        assertEquals(100, balance(me.id));
    }

    @Test
    public void noSignedInUserClosesCoinStore() {
        new AuthRepository().signOut(Robolectric.buildActivity(Activity.class).setup().get());
        idle();
        // With nobody signed in, the coin store finishes itself.
        assertTrue(openCoinStore().isFinishing());
    }

    /**
     * Opens the paywall over a plain activity and clicks "Subscribe". That label exists only when
     * products load; as shipped it reads "Subscribe (not on Play yet)". The grant callback sets
     * granted[0].
     */
    private static Activity subscribe(boolean[] granted) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View sheet = showPaywall(host, () -> granted[0] = true);
        assertNotNull(find(sheet, "$4.99/month"));
        find(sheet, "Subscribe").performClick();
        idle();
        return host;
    }

    @Test
    public void subscribeGrantsPremium() {
        BillingClient.openStoreForTests(PRODUCTS);
        boolean[] granted = new boolean[1];
        Activity host = subscribe(granted);
        assertTrue(granted[0]);
        assertTrue(PremiumStore.isPremium(host));
    }

    @Test
    public void buyingPackCreditsLedgerAndCanBuyAgain() {
        BillingClient.openStoreForTests(PRODUCTS);
        User me = RepoTestSupport.signUp("Buyer");
        CoinStoreActivity store = openCoinStore();
        find(screen(store), "500 coins — $4.99").performClick();
        idle();
        // The 100-coin signup bonus plus the 500-coin pack gives 600, both on screen and in
        // Firestore.
        assertNotNull(find(screen(store), "Balance: 600 🪙"));
        assertEquals(600, balance(me.id));

        final QuerySnapshot[] ledger = new QuerySnapshot[1];
        // Filtering on type "purchase" leaves out the signup bonus entry, so exactly one entry for
        // 500 remains.
        FirebaseFirestore.getInstance().collection("coinTransactions").document(me.id)
                .collection("entries").whereEqualTo("type", "purchase").get()
                .addOnSuccessListener(s -> ledger[0] = s);
        idle();
        assertEquals(1, ledger[0].size());
        assertEquals(500L, (long) ledger[0].getDocuments().get(0).getLong("amount"));

        // Consumed, so the same pack sells again.
        find(screen(store), "500 coins — $4.99").performClick();
        idle();
        // The second purchase adds another 500: 600 + 500 = 1100.
        assertEquals(1100, balance(me.id));
    }

    @Test
    public void revalidateOnStartResyncsCachedFlag() {
        BillingClient.openStoreForTests(PRODUCTS);
        Activity host = subscribe(new boolean[1]);
        // Clearing the settings preferences removes the cached premium flag, so the next phase
        // shows that revalidation restores it.
        host.getSharedPreferences("empire_social_settings", 0).edit().clear().commit();

        // Next start: the owned subscription sets the flag again.
        PremiumStore.get().endConnection();
        PremiumStore.get().revalidateOnStart(host);
        idle();
        assertTrue(PremiumStore.isPremium(host));

        // Play unreachable: the cached flag stands.
        BillingClient.openStoreForTests(null);
        PremiumStore.get().endConnection();
        PremiumStore.get().revalidateOnStart(host);
        idle();
        assertTrue(PremiumStore.isPremium(host));

        // Reachable, no subscription owned any more: the flag is cleared.
        BillingClient.openStoreForTests(PRODUCTS);
        PremiumStore.get().endConnection();
        PremiumStore.get().revalidateOnStart(host);
        idle();
        assertFalse(PremiumStore.isPremium(host));
    }
}
