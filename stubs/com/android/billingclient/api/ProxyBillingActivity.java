// Stand-in for Google Play Billing (not served): the activity that hosts a purchase flow. The stand-in
// has no store UI: it answers at once from StandInStore (empty: USER_CANCELED, no purchase) and finishes.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

public class ProxyBillingActivity extends Activity {
    static final String KEY_RESULT_RECEIVER = "result_receiver";
    static final String KEY_SKU = "sku";
    static final String KEY_SKU_TYPE = "sku_type";
    static final String KEY_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String KEY_SIGNATURE = "INAPP_DATA_SIGNATURE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultReceiver receiver = getIntent().getParcelableExtra(KEY_RESULT_RECEIVER);
        String sku = getIntent().getStringExtra(KEY_SKU);
        Purchase bought;
        synchronized (StandInStore.class) {
            bought = StandInStore.flowOutcomes.remove(sku);
            if (bought != null) {
                StandInStore.addOwned(getIntent().getStringExtra(KEY_SKU_TYPE), bought);
            }
        }
        if (receiver != null) {
            if (bought != null) {
                Bundle data = new Bundle();
                data.putString(KEY_PURCHASE_DATA, bought.getOriginalJson());
                data.putString(KEY_SIGNATURE, bought.getSignature());
                receiver.send(BillingClient.BillingResponseCode.OK, data);
            } else {
                receiver.send(BillingClient.BillingResponseCode.USER_CANCELED, null);
            }
        }
        finish();
    }
}
