package app.core

import app.analytics.IapTracker
import app.media.PreferenceStoreImpl
import app.media.launchTime
import com.torvinor.xilib.XiApi

/**
 * Stores the launch time and reports the first launch.
 */
object FirstLaunchTask : Function0<Unit> {

    override fun invoke() {
        // The launch time is saved even when no client exists yet.
        PreferenceStoreImpl.launchTime = System.currentTimeMillis()
        // This report is skipped while IapTracker.xiApi is still null, and it is not retried here.
        IapTracker.xiApi?.postFirstLaunch()
    }

}
