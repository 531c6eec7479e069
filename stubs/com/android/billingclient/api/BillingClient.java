// Stand-in for Google Play Billing (com.android.billingclient:billing 2.x/3.x, not served; the store can't be had).
// Only the client members the app calls. It connects at once and answers from StandInStore, which is
// empty: it owns nothing, sells nothing (querySkuDetailsAsync answers ITEM_UNAVAILABLE) and a purchase
// flow (ProxyBillingActivity) ends USER_CANCELED. Callbacks are posted on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    /**
     * The library defines more codes, among them SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE,
     * DEVELOPER_ERROR, ITEM_ALREADY_OWNED and ITEM_NOT_OWNED, and this stub never answers with
     * them.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;

        private BillingResponseCode() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Only the listener is checked; the library's build also throws IllegalArgumentException
         * when enablePendingPurchases was not called, which does nothing here, and newBuilder
         * ignores the context.
         */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Reports OK with no service behind it and never calls onBillingServiceDisconnected,
        // whereas the library binds to the Play Store service and can report setup errors or a
        // later disconnect.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        return result(FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), StandInStore.ownedOf(skuType));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        mainHandler.post(() -> {
            if (!ready) {
                listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
                return;
            }
            List<SkuDetails> found = new ArrayList<>();
            synchronized (StandInStore.class) {
                for (SkuDetails details : StandInStore.catalogue) {
                    if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                        found.add(details);
                    }
                }
            }
            // Where this gives ITEM_UNAVAILABLE and a null list, the library answers OK with an
            // empty list for skus it does not know.
            if (found.isEmpty()) {
                listener.onSkuDetailsResponse(result(BillingResponseCode.ITEM_UNAVAILABLE), null);
            } else {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
            }
        });
    }

    /**
     * Starts ProxyBillingActivity, which answers at once; its outcome reaches the
     * PurchasesUpdatedListener. A failure to start is also reported there, as the real client does.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready || params.getSkuDetails() == null) {
            BillingResult failed = result(ready ? BillingResponseCode.ERROR : BillingResponseCode.SERVICE_DISCONNECTED);
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(failed, null));
            return failed;
        }
        ResultReceiver receiver = new ResultReceiver(mainHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                List<Purchase> purchases = null;
                String json = resultData == null ? null : resultData.getString(ProxyBillingActivity.KEY_PURCHASE_DATA);
                if (json != null) {
                    try {
                        purchases = Collections.singletonList(
                                new Purchase(json, resultData.getString(ProxyBillingActivity.KEY_SIGNATURE)));
                    } catch (JSONException e) {
                        resultCode = BillingResponseCode.ERROR;
                    }
                }
                purchasesUpdatedListener.onPurchasesUpdated(result(resultCode), purchases);
            }
        };
        Intent intent = new Intent(activity, ProxyBillingActivity.class);
        intent.putExtra(ProxyBillingActivity.KEY_RESULT_RECEIVER, receiver);
        intent.putExtra(ProxyBillingActivity.KEY_SKU, params.getSkuDetails().getSku());
        intent.putExtra(ProxyBillingActivity.KEY_SKU_TYPE, params.getSkuDetails().getType());
        activity.startActivity(intent);
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> {
            if (!ready) {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.SERVICE_DISCONNECTED));
                return;
            }
            synchronized (StandInStore.class) {
                for (List<Purchase> list : StandInStore.owned.values()) {
                    for (int i = 0; i < list.size(); i++) {
                        Purchase purchase = list.get(i);
                        if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                            try {
                                JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                                list.set(i, new Purchase(json.toString(), purchase.getSignature()));
                            } catch (JSONException e) {
                                // left as it was
                            }
                        }
                    }
                }
            }
            // Answers OK even when no owned purchase has the token, where the library answers
            // DEVELOPER_ERROR for an empty token.
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        });
    }
}
