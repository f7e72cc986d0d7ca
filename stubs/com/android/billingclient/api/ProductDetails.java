// Stands in for Google Play Billing (com.android.billingclient:billing).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A product the store offers: a subscription (one offer, one pricing phase) or a one-time item. */
public final class ProductDetails {
    /**
     * Only these four values are kept, while Play Billing's product also carries a name, title and
     * description.
     */
    private final String productId;
    private final String productType;
    private final String formattedPrice;
    private final String billingPeriod;

    private ProductDetails(String productId, String productType, String formattedPrice,
                           String billingPeriod) {
        this.productId = productId;
        this.productType = productType;
        this.formattedPrice = formattedPrice;
        this.billingPeriod = billingPeriod;
    }

    /**
     * FOR TESTS ONLY, to hand products to BillingClient.openStoreForTests. billingPeriod is
     * ISO-8601 ("P1M") for SUBS, null for INAPP.
     */
    public static ProductDetails forTests(String productId, String productType,
                                          String formattedPrice, String billingPeriod) {
        return new ProductDetails(productId, productType, formattedPrice, billingPeriod);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /** null unless this is a subscription. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(productType)) return null;
        // Each call builds a new list with one offer, one pricing phase and a token made from the
        // product id; Play Billing returns the offers and phases set up for the product, with
        // opaque tokens.
        return Collections.singletonList(new SubscriptionOfferDetails(
                productId + ":base", new PricingPhase(formattedPrice, billingPeriod)));
    }

    /** null unless this is a one-time product. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        if (!BillingClient.ProductType.INAPP.equals(productType)) return null;
        return new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
            this.offerToken = offerToken;
            this.phases = new PricingPhases(Collections.singletonList(phase));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return phases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final String billingPeriod;

        PricingPhase(String formattedPrice, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
