package app.video.source

import android.graphics.SurfaceTexture

internal class FrameListener(val source: VideoSource) : SurfaceTexture.OnFrameAvailableListener {
    // onFrameAvailable will be called at any time 视频帧有更新时回调
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        // Only the first frame sets isReady and records the playback position at that moment.
        if(!source.isReady) {
            source.isReady = true
            source.readyTime = source.player.getCurrentPosition()
        }
    }
}
