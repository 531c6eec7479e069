/*
 * Ties one video file to a GL texture. Construction wraps the texture in a SurfaceTexture and a
 * Surface and creates a VideoFrameProvider that renders into that Surface. It then starts
 * asynchronous preparation. FrameListener marks the source ready on the first frame, and callers
 * run updateTexture to latch each frame. clear releases everything on another thread.
 */
package app.video.source

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import android.view.Surface
import app.gl.filter.GlFilter
import java.io.File

class VideoSource(
    var videoPath: String,
    var textureId: Int,
    var layer: GlFilter,
    var isReady: Boolean = false,
    var readyTime: Int = 0,
    var startSeekTime: Int = 0,
    var autoPlay: Boolean = true,
    var isLoop: Boolean = true,
    var endPosition: Int = -1
) : Clearable {

    var surfaceTexture: SurfaceTexture
    var surface: Surface
    var player: VideoFrameProvider

    /**
     * Invoked through CompletionCallback when playback completes.
     */
    var completionCallback: (() -> Unit)? = null

    // 初始化
    init {

        // 创建纹理
        surfaceTexture = SurfaceTexture(textureId)
        surface = Surface(surfaceTexture)

        // 初始化播放器
        player = VideoFrameProvider(videoPath, surface, startSeekTime)
        // The provider only stores these flags; looping is applied to the MediaPlayer below and
        // autoPlay in onPrepared.
        player.autoPlay = autoPlay
        player.looping = isLoop

        // 开始计时
        player.startTime = System.currentTimeMillis()
        // 准备播放器
        try {
            player.mediaPlayer.reset()
            val file = File(player.videoPath)
            player.mediaPlayer.setDataSource(file.path)
            player.mediaPlayer.setScreenOnWhilePlaying(true)
            // The provider receives onPrepared, where the surface is attached and playback begins.
            player.mediaPlayer.setOnPreparedListener(player)
            player.mediaPlayer.setOnCompletionListener(CompletionListener(player))
            player.mediaPlayer.isLooping = player.looping
            // Preparation runs in the background, and duration and isPlaying keep their defaults
            // until onPrepared runs.
            player.mediaPlayer.prepareAsync()
        }catch (ex: Exception){
            // After a failure the player is released, so later play, seek and volume calls only
            // log errors.
            player.release()
            ex.printStackTrace()
            Log.e("VideoFrameProvider", "preparePlayer: ${ex.localizedMessage}")
        }


        // 帧更新与播放结束回调
        surfaceTexture.setOnFrameAvailableListener(FrameListener(this))
        // CompletionListener, set above, invokes this callback when playback ends.
        player.completionCallback = CompletionCallback(this)
    }

    fun setMuted(mute: Boolean) {
        // Both channels get the same volume: 0 mutes, and 1 is full volume.
        val vol = if (mute) 0f else 1f
        try {
            player.mediaPlayer.setVolume(vol, vol)
        } catch (ex: Exception){
            Log.e("VideoFrameProvider", "muteVideo: ${ex.localizedMessage}")
        }
    }

    fun play(){
        var success = false
        try {
            player.mediaPlayer.start()
            success = true
        }catch (ex: Exception){
            Log.e("VideoFrameProvider", "startPlay: ${ex.localizedMessage}")
        }

        // isPlaying records whether start returned without an exception.
        player.isPlaying = success
    }

    fun seekTo(progress: Float, callback: (()-> Unit)?){
        try {
            // Each call replaces the previous listener, and callback runs once this seek
            // completes.
            player.mediaPlayer.setOnSeekCompleteListener(SeekCompleteListener(callback))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // progress is a fraction of the duration, so 0.25 of an 8000 ms video seeks to
                // 2000 ms; before onPrepared, the duration is still 1000.
                player.mediaPlayer.seekTo((progress * player.duration).toLong(), MediaPlayer.SEEK_CLOSEST)
            } else {
                player.mediaPlayer.seekTo((progress * player.duration).toInt())
            }
        }catch(ex: Exception){
            Log.e("VideoFrameProvider", "seekTo: ${ex.localizedMessage}")
        }
    }


    // 清除资源
    override fun clear() {
        // Release runs on a new thread, so clear returns before the resources are freed: first the
        // Surface, then the player, then the SurfaceTexture.
        Thread {
            surface.release()
            player.release()
            surfaceTexture.release()
        }.start()
    }

    fun updateTexture(dstFilter: GlFilter?) {
        try {
            // updateTexImage latches the newest frame into textureId and must run on the thread
            // whose GL context owns that texture. The same transform matrix is then copied into
            // layer and, if given, into dstFilter.
            surfaceTexture.updateTexImage()
            surfaceTexture.getTransformMatrix(layer.textureMatrix)
            dstFilter?.let {
                surfaceTexture.getTransformMatrix(it.textureMatrix)
            }
        }catch (ex: Exception){
            Log.e("VideoSource", "updateTexImage: ${ex.localizedMessage}, $this")
        }
    }



    /**
     * Equality and hashing use only the constructor properties, not the surface, player or
     * callback.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoSource) return false

        if (videoPath != other.videoPath) return false
        if (textureId != other.textureId) return false
        if (layer != other.layer) return false
        if (isReady != other.isReady) return false
        if (readyTime != other.readyTime) return false
        if (startSeekTime != other.startSeekTime) return false
        if (autoPlay != other.autoPlay) return false
        if (isLoop != other.isLoop) return false
        if (endPosition != other.endPosition) return false

        return true
    }

    override fun hashCode(): Int {
        var result = videoPath.hashCode()
        result = 31 * result + textureId
        result = 31 * result + layer.hashCode()
        result = 31 * result + (if (isReady) 1 else 0)
        result = 31 * result + readyTime
        result = 31 * result + startSeekTime
        result = 31 * result + (if (autoPlay) 1 else 0)
        result = 31 * result + (if (isLoop) 1 else 0)
        result = 31 * result + endPosition
        return result
    }

    override fun toString(): String {
        return "VideoSource(videoPath=$videoPath, textureId=$textureId, layer=$layer, isReady=$isReady, readyTime=$readyTime, startSeekTime=$startSeekTime, autoPlay=$autoPlay, isLoop=$isLoop, endPosition=$endPosition)"
    }


}
