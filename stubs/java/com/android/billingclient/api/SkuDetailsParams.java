package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing 3.x's SkuDetailsParams: the sku type and skus of a details
 * query.
 */
public final class SkuDetailsParams {

    private String skuType;
    private List<String> skusList = new ArrayList<>();

    public String getSkuType() {
        return skuType;
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String skuType;
        private List<String> skusList;

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public SkuDetailsParams build() {
            if (skuType == null) {
                throw new IllegalArgumentException("SKU type must be set");
            }
            if (skusList == null) {
                throw new IllegalArgumentException("SKU list must be set");
            }
            SkuDetailsParams params = new SkuDetailsParams();
            params.skuType = skuType;
            params.skusList = skusList;
            return params;
        }
    }
}
