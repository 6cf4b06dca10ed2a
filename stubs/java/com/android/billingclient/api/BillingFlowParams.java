package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing 3.x's BillingFlowParams: the item a purchase flow is for.
 */
public final class BillingFlowParams {

    private SkuDetails skuDetails;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            if (skuDetails == null) {
                throw new IllegalArgumentException("SkuDetails must be set");
            }
            BillingFlowParams params = new BillingFlowParams();
            params.skuDetails = skuDetails;
            return params;
        }
    }
}
