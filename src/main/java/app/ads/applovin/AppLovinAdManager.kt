/*
 * Initializes the AppLovin SDK with the MAX mediation provider and, once initialization finishes,
 * builds one adapter per placement for BaseAdManager to dispatch to.
 */
package app.ads.applovin

import android.app.Activity
import app.ads.AdType
import app.ads.InterstitialAdapter
import app.ads.Placement
import app.ads.RewardAdapter
import com.applovin.sdk.AppLovinSdk

class AppLovinAdManager(
    private val activity: Activity,
    private val placements: List<Placement>,
    ) : BaseAdManager() {

    fun initSdk(callBack: () -> Unit) {
        AppLovinSdk.getInstance( activity ).setMediationProvider( "max" )
        AppLovinSdk.initializeSdk( activity ) {
            // adapters stays null until this callback runs, so earlier BaseAdManager calls see an
            // empty list; callBack only runs after the list is built, and any placement type other
            // than INTERSTITIAL or REWARD throws.
            adapters = placements.map {
                when (it.type) {
                    AdType.INTERSTITIAL -> {
                        InterstitialAdapter(it.adUnitId, activity)
                    }
                    AdType.REWARD -> {
                        RewardAdapter(it.adUnitId, activity)
                    }
                    else -> throw Exception()
                }
            }
            callBack()
        }
    }
}
