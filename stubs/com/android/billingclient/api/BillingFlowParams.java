// Stand-in for Google Play Billing (not served): what a purchase flow buys.
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;
    /**
     * These two are stored but never read, so a flow here ignores upgrades; the library replaces
     * oldSku using the proration mode.
     */
    private String oldSku;
    private int replaceSkusProrationMode;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            params.oldSku = oldSku;
            return this;
        }

        public Builder setReplaceSkusProrationMode(int replaceSkusProrationMode) {
            params.replaceSkusProrationMode = replaceSkusProrationMode;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
