/*
 * Builds the render pipeline for export. It creates one external OES texture for the decoded video
 * and an optional full-size backdrop filter for when the chosen aspect ratio differs from the
 * video's. It then adds the video FilterGroup, carrying the timeline effects and an optional LUT,
 * and finally an optional watermark. Filters are drawn in the order they are added, so the
 * backdrop, the video and the watermark are drawn in that order. A `VideoSource` feeds the shared
 * texture, and its completion cancels the recording loop and stops the recorder. Other tasks find
 * the filters through the names "edit_video_blur_uniqueId" and "edit_video_uniqueId".
 */
package app.render.task

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.Rect
import android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES
import android.opengl.GLES20
import android.opengl.GLES20.*
import android.opengl.GLUtils
import app.media.PreferenceStoreImpl
import app.media.isVip
import app.encode.VideoEncoder
import app.gallery.AspectRatio
import app.render.CropFilter
import app.render.EffectManager
import app.filter.LutFilter
import app.gl.filter.FilterGroup
import app.gl.filter.GlFilter
import app.gl.filter.SnapshotFilter
import app.gl.filter.VideoFilter
import app.filter.path.LutCache
import app.video.source.VideoSource
import com.brinelin.vidLight.R
import com.brinelin.vidLight.opengl.render.VideoRender
import java.util.concurrent.atomic.AtomicReference

/**
 * 渲染初始
 */
class RenderSetupTask(
    private val render: VideoRender,
    private val width: Int,
    private val height: Int,
    private val pipelineHolder: AtomicReference<EffectManager?>,
    private val recorder: VideoEncoder,
    private val sourceHolder: AtomicReference<VideoSource?>,
    private val showWatermark: Boolean,
    private val watermarkScale: Float
) : Runnable {

    override fun run() {
        // 创建裁剪过滤器
        val cropCube = CropFilter()
        // The crop rectangle spans the full output, so later draws target width by height
        // pixels.
        cropCube.setRect(Rect(0, 0, width, height))
        // 创建一个过滤器集合，过滤器的绘制和顺序按照添加到集合里的顺序
        val renderPipeline = EffectManager()
        renderPipeline.orthoCube = cropCube
        // Set before any filter is added, because the addFilter calls below reach the pipeline
        // through pipelineHolder.
        pipelineHolder.set(renderPipeline)
        // Width divided by height, so a 1920x1080 video gives about 1.778.
        val videoRatio: Float = render.videoInfo.size.width.toFloat() / render.videoInfo.size.height
        var videoWidth: Int = width
        var videoHeight: Int = height
        val textures = IntArray(1)
        // The backdrop filter, the video group and `VideoSource` all share this single texture id.
        glGenTextures(1, textures, 0)
        val texture = textures[0]
        glBindTexture(GL_TEXTURE_EXTERNAL_OES, texture)
        // External OES textures are sampled with clamp-to-edge wrapping. Minification uses nearest
        // filtering and magnification uses linear filtering.
        glTexParameterf(
            GL_TEXTURE_EXTERNAL_OES,
            GL_TEXTURE_MIN_FILTER,
            GL_NEAREST.toFloat()
        )
        glTexParameterf(
            GL_TEXTURE_EXTERNAL_OES,
            GL_TEXTURE_MAG_FILTER,
            GL_LINEAR.toFloat()
        )
        glTexParameteri(
            GL_TEXTURE_EXTERNAL_OES,
            GL_TEXTURE_WRAP_S,
            GL_CLAMP_TO_EDGE
        )
        glTexParameteri(
            GL_TEXTURE_EXTERNAL_OES,
            GL_TEXTURE_WRAP_T,
            GL_CLAMP_TO_EDGE
        )
        // 创建视频显示的过滤器，渲染的时候按照过滤器的顺序来渲染，所以这个blur必须在下面，video必须在上面
        if ((render.ratio != AspectRatio.RATIO_ORIGIN) && (render.ratio.ratio != videoRatio)) {
            // Fits the video inside the output and keeps its ratio. With a 1080x1080 output and a
            // ratio of 1.778, the width stays 1080 and the height becomes (1080 / 1.778).toInt() =
            // 607. With a portrait ratio of 0.5625, the height stays 1080 and the width becomes
            // 607.
            if (videoRatio > render.ratio.ratio) {
                videoWidth = width
                videoHeight = (videoWidth / videoRatio).toInt()
            } else {
                videoHeight = height
                videoWidth = (videoHeight * videoRatio).toInt()
            }
            // This filter covers the whole output and samples the same video texture, so it fills
            // the area the fitted video leaves uncovered.
            val blurVideoFilter = VideoFilter()
            blurVideoFilter.width = width
            blurVideoFilter.height = height
            blurVideoFilter.textureId = texture
            // `RecordTask` looks up this name to update the texture, and `SnapshotSource` draws
            // the filter under it.
            blurVideoFilter.name = "edit_video_blur_uniqueId"
            blurVideoFilter.setVideoSize(render.videoInfo.size)
            blurVideoFilter.setAspectRatio(render.ratio)
            pipelineHolder.get()?.addFilter(blurVideoFilter)
        }
        val videoFilter = FilterGroup()
        // `FilterRangeTask`, `FilterUndoTask` and `SnapshotSource` find the video group by this
        // name.
        videoFilter.name = "edit_video_uniqueId"
        videoFilter.width = videoWidth
        videoFilter.height = videoHeight
        videoFilter.textureId = texture
        // Rebuilds every effect in `effectList` on the timeline at its stored range.
        for (model in render.effectList) {
            videoFilter.timeline.addFilter(render.createFilter(model), model.range)
        }
        // A LUT is added only when a name is set and `LutCache` returns a bitmap. It goes into the
        // group's fixed `filters` list, not the timeline.
        if (render.lutFilterName.isNotBlank()) {
            val bitmap: Bitmap? = LutCache.loadLut(render.lutFilterName)
            if (bitmap != null) {
                val lutFilter = LutFilter()
                lutFilter.loadLut(bitmap)
                videoFilter.filters.add(lutFilter)
            }
        }
        pipelineHolder.get()?.addFilter(videoFilter)
        // With `isLoop = false`, playback ends once, which fires the completion callback below.
        val videoSource = VideoSource(
            render.videoInfo.path,
            texture,
            videoFilter,
            isLoop = false
        )

        videoSource.setMuted(true)
        // Removing every pending message on the handler cancels the 30 ms repost loop of
        // `RecordTask` before the recorder is stopped.
        videoSource.completionCallback = {
            val handler = recorder.handler
            handler?.removeCallbacksAndMessages(null)
            recorder.stop()
        }
        sourceHolder.set(videoSource)
        // The recorder receives the same pipeline instance that `pipelineHolder` holds.
        recorder.effectManager = pipelineHolder.get()

        // The watermark is added only when showWatermark is set and the user is not VIP.
        if (!PreferenceStoreImpl.isVip && showWatermark) {

            val bitmap =
                BitmapFactory.decodeResource(render.glSurfaceView.resources, R.mipmap.ic_logo)
            val texFilter: GlFilter = SnapshotFilter()
            // Scaled size. A 200x80 logo at scale 0.5 gives 100x40 after truncation to Int.
            val watermarkWidth = bitmap.width * watermarkScale
            val watermarkHeight = bitmap.height * watermarkScale
            texFilter.width = watermarkWidth.toInt()
            texFilter.height = watermarkHeight.toInt()
            val textures0 = IntArray(1)
            glGenTextures(1, textures0, 0)
            val waterMarkTexId = textures0[0]
            glBindTexture(GL_TEXTURE_2D, waterMarkTexId)
            glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST.toFloat()
            )
            glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR.toFloat()
            )
            glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE
            )
            glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE
            )
            // Uploads the logo bitmap into the bound 2D texture. The texture is then unbound so
            // later 2D binds start clean.
            GLUtils.texImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                bitmap,
                0
            )
            glBindTexture(GLES20.GL_TEXTURE_2D, 0)
            texFilter.textureId = waterMarkTexId
            // Half the size gap divided by the output size, computed per axis. For a 1080-wide
            // output and a 100-wide logo this is (100 - 1080) / 2 / 1080 ≈ -0.454. The result
            // passes through `VideoRender.scalePoint`, and its negation becomes the translation.
            val offset = VideoRender.scalePoint(
                render, PointF(
                    (watermarkWidth - width) / 2f / width,
                    (watermarkHeight - height) / 2f / height
                )
            )
            texFilter.translateX = -offset.x
            texFilter.translateY = -offset.y
            // Added last, so it is drawn over the video layers.
            pipelineHolder.get()?.addFilter(texFilter)
        }
    }
}
