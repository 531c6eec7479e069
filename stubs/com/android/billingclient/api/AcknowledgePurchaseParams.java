// Stand-in for Google Play Billing (not served): which purchase acknowledgePurchase confirms.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private String purchaseToken;
    private String developerPayload;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        /**
         * There is no check here; the library's build throws IllegalArgumentException when no
         * purchase token is set.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
