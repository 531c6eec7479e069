package app.callbacks

import com.brinelin.vidLight.ui.activity.MainActivity

class ActivityRefreshRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        // Reads the render's current frame when this runs, not when it is built.
        MainActivity.updateStickerKeyframes(activity, activity.videoRender.currentFrame)
    }
}
