// Stand-in for the AppLovin MAX SDK (not served): the ad an event is about.
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;

    public MaxAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
