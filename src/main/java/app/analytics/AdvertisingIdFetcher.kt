package app.analytics

import com.blankj.utilcode.util.Utils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import h.a.k_2
import h.a.l_2

object AdvertisingIdFetcher : l_2<String> {
    override fun a(it: k_2<String>) {
        // This library call blocks and must not run on the main thread.
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(
            Utils.getApp()
        )
        val advertisingId = adInfo.id
        it.c(advertisingId)
    }
}
