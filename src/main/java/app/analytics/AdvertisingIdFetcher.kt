/*
 * Looks up the device advertising id when subscribed and emits it once without completing;
 * IapTracker runs it on the io scheduler because the lookup blocks.
 */
package app.analytics

import com.blankj.utilcode.util.Utils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

object AdvertisingIdFetcher : ObservableOnSubscribe<String> {
    override fun subscribe(emitter: ObservableEmitter<String>) {
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(
            Utils.getApp()
        )
        val advertisingId = adInfo.id
        emitter.onNext(advertisingId)
    }
}
