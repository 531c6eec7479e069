// Stand-in for the AppLovin MAX SDK (not served): the shared part of the interstitial and rewarded ads.
// An ad loads, shows and is hidden at once; every event is posted on the main looper.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public abstract class MaxFullscreenAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MaxAd ad;
    private MaxAdListener listener;
    private volatile boolean ready;
    private volatile boolean destroyed;

    MaxFullscreenAd(String adUnitId) {
        this.ad = new MaxAd(adUnitId);
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            if (destroyed) return;
            ready = true;
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public void showAd() {
        if (!isReady()) {
            mainHandler.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(ad, new MaxError(-1, "ad not ready"));
            });
            return;
        }
        ready = false;
        mainHandler.post(() -> {
            if (listener == null) return;
            listener.onAdDisplayed(ad);
            onShown(listener, ad);
            listener.onAdHidden(ad);
        });
    }

    /** Between display and hide: the rewarded ad grants its reward here. */
    void onShown(MaxAdListener listener, MaxAd ad) {
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }
}
