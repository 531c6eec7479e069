// Stand-in for Google Play Billing (not served): the store behind the stand-in client.
// Package-private on purpose: only the stand-in and test code placed in package
// com.android.billingclient.api can fill it; the app has no path to it. Everything starts empty, so
// the stand-in answers unpaid: nothing is sold, nothing is owned, and a purchase flow ends USER_CANCELED.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StandInStore {
    /** The catalogue querySkuDetailsAsync answers from. */
    static final List<SkuDetails> catalogue = new ArrayList<>();
    /** Purchases the account owns, by sku type ("inapp" / "subs"); queryPurchases answers from these. */
    static final Map<String, List<Purchase>> owned = new HashMap<>();
    /** What a purchase flow for a sku buys; a flow for any other sku ends USER_CANCELED. */
    static final Map<String, Purchase> flowOutcomes = new HashMap<>();

    private StandInStore() {
    }

    static synchronized List<Purchase> ownedOf(String skuType) {
        List<Purchase> list = owned.get(skuType);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    static synchronized void addOwned(String skuType, Purchase purchase) {
        List<Purchase> list = owned.get(skuType);
        if (list == null) {
            list = new ArrayList<>();
            owned.put(skuType, list);
        }
        list.add(purchase);
    }

    /** Test helper: back to the unpaid store. */
    static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        flowOutcomes.clear();
    }
}
