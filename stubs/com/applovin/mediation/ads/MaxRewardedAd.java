// Stand-in for the AppLovin MAX SDK (not served): a rewarded ad (see MaxFullscreenAd); each show rewards.
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxFullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    /** One instance per ad unit. */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        setAdListener(listener);
    }

    /**
     * The reward is always labelled "reward" with amount 1, whereas the SDK takes both from the ad
     * unit's settings.
     */
    @Override
    void onShown(MaxAdListener listener, MaxAd ad) {
        ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward("reward", 1));
    }

    @Override
    public void destroy() {
        super.destroy();
        synchronized (MaxRewardedAd.class) {
            instances.values().remove(this);
        }
    }
}
