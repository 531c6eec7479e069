/*
 * Drives an OpenGL preview of an edited video with overlay layers and timed effects. GLSurfaceView
 * calls onSurfaceChanged, which builds the player texture, a FilterGroup holding the effects and
 * an EffectManager pipeline. It then calls onDrawFrame, which reads the player position, syncs
 * overlays through updateModels and renders. A 30 ms RxJava interval requests renders while the
 * lifecycle is started, and onStop tears the player and pipeline down on the GL thread. modelList
 * holds the overlay layers and renderModelSourceList maps each live one to its source, so a layer
 * is built when its range starts and cleared when it ends.
 */
package com.brinelin.vidLight.opengl.render

import android.graphics.PointF
import android.graphics.Rect
import android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES
import android.opengl.GLES20.*
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.util.Log
import android.util.Size

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import app.gallery.AspectRatio
import app.media.VideoInfo
import app.media.VideoMetadataReader
import app.video.editor.media.info.findLineKeyframe
import app.video.editor.media.info.findPositionKeyframe
import app.render.CropFilter
import app.render.EffectManager
import app.filter.ChromaOffsetFilter
import app.filter.Filter
import app.filter.FilterType
import app.filter.GhostFilter
import app.filter.JitterFilter
import app.filter.PulseZoomFilter
import app.filter.RiverFilter
import app.filter.ShakeFilter
import app.filter.SplitScreenFilter
import app.filter.VignetteEffect
import app.filter.WaveFilter
import app.filter.WobbleFilter
import app.render.task.LutBitmapUpdater
import app.video.editor.render.engine.RenderCallback
import app.video.editor.render.engine.buffer.BufferSizeCalculator
import app.render.model.EffectRenderModel
import app.render.model.LineRenderModel
import app.render.model.RenderModel
import app.render.model.VideoRenderModel
import app.video.source.Clearable
import app.video.source.PointSource
import app.video.source.VideoSource
import app.video.editor.render.filter.ExternalTextureFilter
import app.gl.filter.FilterGroup
import app.gl.filter.LineLayer
import app.gl.filter.VideoFilter

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Stack
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class VideoRender(
    val videoInfo: VideoInfo,
    val glSurfaceView: GLSurfaceView
) : GLSurfaceView.Renderer, LifecycleObserver {
    /**
     * Player and texture for the edited video itself; null before the first onSurfaceChanged and
     * after onStop, and onDrawFrame then only clears the screen.
     */
    var mainSource: VideoSource? = null
    /**
     * Holds the blur background when there is one, the video FilterGroup and each overlay filter
     * added by updateModels, all looked up by name; it is replaced on every surface change.
     */
    var renderPipeline: EffectManager? = null
    /**
     * Interval that keeps requesting renders; started by onStart and rebuild, disposed by onStop.
     */
    var frameTimer: Disposable? = null

    var onReady: (() -> Unit)? = null
    var onCleared: (() -> Unit)? = null
    /**
     * Player position read on each drawn frame; set to videoInfo.duration instead while playback
     * is marked finished.
     */
    var currentFrame: Int = 0
    /**
     * Last position handed to frameListener, so the listener fires only when the position changes;
     * also the start seek time when onSurfaceChanged builds a new player, so playback resumes
     * there.
     */
    private var lastNotifiedFrame = 0
    var released = false
    var frameListener: ((frame: Int) -> Unit)? = null

    /**
     * Written by setPlaybackProgress on the caller's thread and read by onDrawFrame on the GL
     * thread.
     */
    @Volatile
    var isFinished = false
    /**
     * When true, updateModels leaves the keyframe transform of existing video overlay filters
     * unchanged.
     */
    var skipRendering = false

    val modelList = ArrayList<RenderModel>()
    /**
     * Concurrent map because onStop clears it on its own thread while updateModels reads and fills
     * it on the GL thread.
     */
    val renderModelSourceList = ConcurrentHashMap<RenderModel, Clearable>()
    /**
     * Handed to the LutBitmapUpdater queued at the end of each onSurfaceChanged.
     */
    var lutFilterName: String = ""

    /**
     * Passed to the blur background filter's setAspectRatio.
     */
    var ratio = AspectRatio.RATIO_1_1

    /**
     * Each entry becomes a fresh filter on the FilterGroup timeline, active over the entry's
     * range; the whole list is re-applied on every surface change.
     */
    val effectList = ArrayList<EffectRenderModel>()

    val backStack = Stack<EffectRenderModel>()
    val forwardStack = Stack<EffectRenderModel>()

    /**
     * The when must cover every FilterType, and each call returns a new instance, so no filter is
     * shared between pipelines.
     */
    fun createFilter(type: FilterType): Filter {
        return when (type) {
            FilterType.GHOST -> GhostFilter()
            FilterType.RGB -> ChromaOffsetFilter()
            FilterType.Mirror3 -> SplitScreenFilter(SplitScreenFilter.Mode.THREE)
            FilterType.Mirror4 -> SplitScreenFilter(SplitScreenFilter.Mode.FOUR)
            FilterType.Mirror9 -> SplitScreenFilter(SplitScreenFilter.Mode.NINE)
            FilterType.WOBBLE -> WobbleFilter()
            FilterType.SPARKING -> PulseZoomFilter()
            FilterType.RIVER -> RiverFilter()
            FilterType.JITTER -> JitterFilter()
            FilterType.SHAKE -> ShakeFilter()
            FilterType.LINE -> WaveFilter()
            FilterType.CHAOS -> VignetteEffect()
        }
    }

    /**
     * A fresh filter for the effect, named after its uniqueId so that FilterNameMatcher finds it.
     */
    fun createFilter(model: EffectRenderModel): Filter = createFilter(model.type).also { it.name = model.uniqueId }

    /**
     * Its rect follows the surface size. It is set as the pipeline's orthoCube, rebuild reads its
     * size, and scalePoint reads its aspect.
     */
    val transform = CropFilter()

    /**
     * Returns the first layer with that uniqueId, or null if there is none.
     */
    fun findLayer(uniqueId: String): RenderModel? {
        return modelList.find { it.uniqueId == uniqueId }
    }


    /**
     * Does nothing without a main source or when the player is not playing.
     */
    fun pausePlayer() {
        val player = mainSource?.player ?: return
        if (player.isPlaying) {
            // The playing flag stays set when pausing fails
            var playing = true
            try {
                player.mediaPlayer.pause()
                playing = false
            } catch (e: Exception) {
            }
            player.isPlaying = playing
        }
    }


    /**
     * Syncs overlay layers with the position frame. When a layer's range reaches frame, it makes a
     * texture, a filter and a source; while inside the range it applies the keyframe; once outside
     * it clears the source and removes the filter. It generates textures, so it must run on the GL
     * thread. scale multiplies layer sizes.
     */
    fun updateModels(
        frame: Int,
        list: List<RenderModel>,
        pipeline: EffectManager,
        scale: Float
    ) {
        // The main video group gets the position so its timeline can switch effects on and off.
        val videoGroupFilter = pipeline.findFilter("edit_video_uniqueId")
        if (videoGroupFilter is FilterGroup) {
            videoGroupFilter.timeMs = frame
        }
        for (layer in list) {
            when (layer) {
                is VideoRenderModel -> {
                    val material = renderModelSourceList[layer]
                    val keyframe = findPositionKeyframe(layer.keyframes, frame)
                    if (material is VideoSource) {
                        // The end is stretched by offsetTime and the source's readyTime. For
                        // example, range 1000..3000 with offsetTime 20 and readyTime 50 keeps the
                        // layer up to 3070.
                        val endTime = layer.range.last + layer.offsetTime + material.readyTime
                        if (layer.range.start > frame || endTime < frame) {
                            // Outside the window the source is cleared and its filter dropped, and
                            // continue skips the texture update.
                            renderModelSourceList.remove(layer)?.clear()
                            pipeline.removeFilter(layer.uniqueId)
                            continue
                        }
                        val filter = pipeline.findFilter(layer.uniqueId)
                        if (filter != null && !skipRendering) {
                            filter.scale = keyframe.scale
                            filter.rotation = keyframe.angle
                            filter.translateX = keyframe.translateX
                            filter.translateY = keyframe.translateY
                        }
                        material.updateTexture(null)
                    } else if (material == null) {
                        if (layer.range.contains(frame)) {
                            val textures = IntArray(1)
                            glGenTextures(1, textures, 0)
                            val textureId = textures[0]
                            glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId)
                            glTexParameterf(
                                GL_TEXTURE_EXTERNAL_OES,
                                GL_TEXTURE_MIN_FILTER, GL_NEAREST.toFloat()
                            )
                            glTexParameterf(
                                GL_TEXTURE_EXTERNAL_OES,
                                GL_TEXTURE_MAG_FILTER, GL_LINEAR.toFloat()
                            )

                            glTexParameteri(
                                GL_TEXTURE_EXTERNAL_OES,
                                GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE
                            )
                            glTexParameteri(
                                GL_TEXTURE_EXTERNAL_OES,
                                GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE
                            )
                            val filter = ExternalTextureFilter()
                            filter.name = layer.uniqueId
                            filter.textureId = textureId
                            filter.width = (layer.size.width * scale).toInt()
                            filter.height = (layer.size.height * scale).toInt()
                            filter.scale = keyframe.scale
                            filter.rotation = keyframe.angle
                            filter.translateX = keyframe.translateX
                            filter.translateY = keyframe.translateY
                            pipeline.addFilter(filter)
                            // Overlay videos loop and are muted, leaving the main video as the
                            // only audio.
                            val videoSource = VideoSource(
                                layer.videoPath,
                                textureId,
                                layer = filter,
                                isLoop = true
                            )
                            videoSource.setMuted(true)
                            // offsetTime records how late the source started against the range
                            // start. Frame 1010 with start 1000 gives 10; frame 1100 gives 100,
                            // which is over 30 and resets to 0.
                            layer.offsetTime = frame - layer.range.start
                            if (layer.offsetTime > 30) {
                                layer.offsetTime = 0
                            }
                            // The buffer is sized from the file's own video size against half the
                            // layer width and its full height.
                            val bufferSize = BufferSizeCalculator.calculate(
                                VideoMetadataReader.getVideoSize(
                                    layer.videoPath
                                ), Size(layer.size.width / 2, layer.size.height)
                            )
                            videoSource.surfaceTexture.setDefaultBufferSize(
                                bufferSize.width,
                                bufferSize.height
                            )
                            renderModelSourceList[layer] = videoSource
                        }
                    } else {
                        // Any other kind of source mapped to a video layer is cleared and dropped.
                        renderModelSourceList.remove(layer)?.clear()
                    }
                }
                is LineRenderModel -> {
                    val pointSource = renderModelSourceList[layer]
                    val keyframe = findLineKeyframe(layer.keyframes, frame)
                    when {
                        // Built line layer: inside the range its lines follow the keyframe,
                        // outside it the source and filter are removed.
                        pointSource is PointSource -> {
                            if (layer.range.contains(frame)) {
                                val old = pipeline.findFilter(layer.uniqueId)
                                if (old is LineLayer) {
                                    old.updateLines(keyframe.lineList)
                                }
                            } else {
                                renderModelSourceList.remove(layer)?.clear()
                                pipeline.removeFilter(layer.uniqueId)
                            }
                        }
                        pointSource == null -> {
                            if (layer.range.contains(frame)) {
                                // The layer bitmap is uploaded once into a 2D texture, which is
                                // then unbound.
                                val bitmap = layer.bitmap
                                val textures = IntArray(1)
                                glGenTextures(1, textures, 0)
                                val textureId = textures[0]
                                glBindTexture(GL_TEXTURE_2D, textureId)
                                glTexParameterf(
                                    GL_TEXTURE_2D,
                                    GL_TEXTURE_MIN_FILTER, GL_NEAREST.toFloat()
                                )
                                glTexParameterf(
                                    GL_TEXTURE_2D,
                                    GL_TEXTURE_MAG_FILTER, GL_LINEAR.toFloat()
                                )

                                glTexParameteri(
                                    GL_TEXTURE_2D,
                                    GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE
                                )
                                glTexParameteri(
                                    GL_TEXTURE_2D,
                                    GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE
                                )
                                GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0)
                                glBindTexture(GL_TEXTURE_2D, 0)
                                val layerView = LineLayer()
                                layerView.name = layer.uniqueId
                                layerView.textureId = textureId
                                // Sizes are rounded down to even: a width of 301.6 becomes 301,
                                // then 300.
                                layerView.width = (layer.size.width * scale).toInt().let {
                                    it - it % 2
                                }
                                layerView.height = (layer.size.height * scale).toInt().let {
                                    it - it % 2
                                }
                                layerView.pointScale = scale
                                layerView.rotation = 0f
                                layerView.sourceTextureId = textureId
                                layerView.updateLines(keyframe.lineList)
                                pipeline.addFilter(layerView)
                                // Records the layer as built, so later calls only update its
                                // lines.
                                renderModelSourceList[layer] =
                                    PointSource(textureId)
                            }
                        }
                        else -> {
                            // Any other kind of source mapped to a line layer is cleared and
                            // dropped.
                            renderModelSourceList.remove(layer)?.clear()
                        }
                    }
                }
            }
        }
    }


    /**
     * Ticks on the computation scheduler; GLSurfaceView.requestRender may be called from any
     * thread.
     */
    private fun startFrameTimer() {
        frameTimer = Observable.interval(30, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .subscribe {
                glSurfaceView.requestRender()
            }
    }


    /**
     * Pauses, then seeks. Only a value of exactly 1f marks playback finished, which makes
     * onDrawFrame pin currentFrame to the duration and stop notifying.
     */
    fun setPlaybackProgress(process: Float) {
        pausePlayer()
        mainSource?.seekTo(process, null)
        isFinished = false
        if (process == 1f) {
            isFinished = true
        }
    }

    override fun onDrawFrame(gl: GL10) {
        // Clears to transparent black on every call, even when nothing else is drawn.
        glClearColor(0f, 0f, 0f, 0f)
        glClear(GL_COLOR_BUFFER_BIT)
        glDisable(GL_BLEND)

        if (renderPipeline == null || mainSource == null || released) {
            return
        }
        mainSource?.let { videoSource ->
            if (videoSource.isReady) {
                // Overlays are synced to the player's position at scale 1 before the frame is
                // rendered.
                currentFrame = videoSource.player.getCurrentPosition()
                updateModels(currentFrame, modelList, renderPipeline!!, 1f)
                // Passes the blur background filter, which exists only when onSurfaceChanged added
                // one.
                videoSource.updateTexture(
                    renderPipeline?.findFilter(
                        "edit_video_blur_uniqueId"
                    )
                )
                renderPipeline?.renderFrame()
                if (isFinished) {
                    currentFrame = videoInfo.duration
                } else {
                    // The listener hears each distinct position once.
                    if (lastNotifiedFrame != currentFrame) {
                        frameListener?.invoke(currentFrame)
                        lastNotifiedFrame = currentFrame
                    }
                }
            }
        }
    }

    /**
     * Skipped once released; resumes the GL thread and the render timer.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        if (released) return
        glSurfaceView.onResume()
        startFrameTimer()
    }


    /**
     * Stops render requests first. The player and pipeline are freed on the GL thread, which owns
     * their GL objects, while overlay sources are cleared right away. Skipped once released.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        if (released) return
        frameTimer?.dispose()
        glSurfaceView.queueEvent {
            mainSource?.clear()
            mainSource = null
            renderPipeline?.release()
            renderPipeline = null
        }
        renderModelSourceList.values.forEach { it.clear() }
        renderModelSourceList.clear()
        glSurfaceView.onPause()

    }

    /**
     * Builds the player and the pipeline again for the current surface size (e.g. after a ratio
     * change) on the GL thread, and restarts the frame timer the caller disposed.
     */
    fun rebuild() {
        glSurfaceView.queueEvent {
            // The transform rect holds the size set by the last onSurfaceChanged, so the layout is
            // rebuilt at the same size.
            onSurfaceChanged(null, transform.rect.width(), transform.rect.height())
        }
        startFrameTimer()
    }

    /**
     * Rebuilds everything for a width by height surface: it frees the old player, pipeline and
     * overlay sources, fits the video inside the surface, then creates a new texture, FilterGroup,
     * player and pipeline.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        Log.d("VideoRender", "===onSurfaceChanged: " + Thread.currentThread().name)
        glViewport(0, 0, width, height)
        mainSource?.clear()
        mainSource = null
        renderPipeline?.release()
        renderPipeline = null
        // The overlay layers went with the pipeline; updateModels builds their sources again.
        renderModelSourceList.values.forEach { it.clear() }
        renderModelSourceList.clear()

        // Fit the crop bounds to the surface
        transform.setRect(Rect(0, 0, width, height))

        var blurBg = false
        val videoWidth: Int
        val videoHeight: Int
        // A 1920x1080 video on a 1080x1080 surface is wider (1.78 against 1.0), so it becomes 1080
        // by 1080/1.78, which is 607, with a blurred background.
        if (videoInfo.size.width.toFloat() / videoInfo.size.height > width.toFloat() / height) {
            // Video is wider, fit width
            videoWidth = width
            videoHeight = (width / (videoInfo.size.width.toFloat() / videoInfo.size.height)).toInt()
            blurBg = true
        } else if (videoInfo.size.width.toFloat() / videoInfo.size.height < width.toFloat() / height) {
            // Video is taller, fit height
            videoHeight = height
            // A 1080x1920 video on a 1080x1080 surface gets height 1080 and width 1080*0.5625,
            // which is 607.
            videoWidth = (height * (videoInfo.size.width.toFloat() / videoInfo.size.height)).toInt()
            blurBg = true
        } else {
            // Video aspect ratio matches surface aspect ratio
            videoWidth = width
            videoHeight = height
        }

        // Create texture ID to display video frame
        val textures = IntArray(1)
        glGenTextures(1, textures, 0)
        val textureId = textures[0]
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId)
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_NEAREST.toFloat())
        glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR.toFloat())
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)

        val filterGroup = FilterGroup()
        filterGroup.width = videoWidth
        filterGroup.height = videoHeight
        filterGroup.textureId = textureId
        filterGroup.name = "edit_video_uniqueId"
        effectList.forEach {
            val filter = createFilter(it)
            filterGroup.timeline.addFilter(filter, it.range)
        }
        // Initialize video player
        mainSource = VideoSource(
            videoInfo.path,
            textureId,
            layer = filterGroup,
            startSeekTime = lastNotifiedFrame,
            isLoop = false
        )
        // Unmuted, unlike the overlay sources.
        mainSource?.setMuted(false)

        val originSize = videoInfo.size
        val surfaceSize = Size(width, height)
        // The decoder buffer size comes from the video size against the surface size.
        val bufferSize = BufferSizeCalculator.calculate(originSize, surfaceSize)

        mainSource?.surfaceTexture?.setDefaultBufferSize(bufferSize.width, bufferSize.height)

        // The callback receives the main video's completion.
        mainSource?.completionCallback = RenderCallback(this)

        renderPipeline = EffectManager()
        // A blur background, sized to the whole surface, is added only when the aspect ratios
        // differ, and before the FilterGroup.
        if (blurBg) {
            val videoFilter = VideoFilter()
            videoFilter.width = width
            videoFilter.height = height
            videoFilter.textureId = textureId
            videoFilter.name = "edit_video_blur_uniqueId"
            videoFilter.setVideoSize(videoInfo.size)
            videoFilter.setAspectRatio(ratio)
            renderPipeline?.addFilter(
                videoFilter
            )
        }
        // The crop transform set to the surface rect above.
        renderPipeline?.orthoCube = transform
        renderPipeline?.addFilter(filterGroup)

        // Queued, so the LUT update runs on the GL thread after this method returns.
        glSurfaceView.queueEvent(LutBitmapUpdater(this, lutFilterName))
        // Runs on the GL thread once the pipeline is built.
        onReady?.invoke()
    }


    /**
     * Nothing is built here; all GL objects are made in onSurfaceChanged.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        Log.d("VideoRender", "=onSurfaceCreated: " + Thread.currentThread().name)
    }

    companion object {

        /**
         * Doubles the point and flips y. When aspect is 1 or more, x is also stretched by aspect;
         * otherwise y is stretched by 1/aspect. With aspect 2, (0.25, 0.5) gives (1, -1); with
         * aspect 0.5, it gives (0.5, -2).
         */
        fun scalePoint(render: VideoRender, point: PointF): PointF {
            val result = PointF()
            val aspect = render.transform.aspect
            if (aspect >= 1f) {
                result.x = (point.x * aspect) * 2
                result.y = (-point.y) * 2
            } else {
                result.x = point.x * 2
                result.y = -1f / aspect * point.y * 2
            }
            return result
        }
    }
}
