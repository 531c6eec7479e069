/*
 * Produces one still Bitmap of the current frame for an Observable. The work runs as a queued
 * event on the GLSurfaceView's GL thread. An RGBA texture the size of the crop rect is attached to
 * a new framebuffer and cleared to transparent black. Only the two video layers are drawn into it,
 * and the pixels are read back. The texture and framebuffer are deleted, the rows are flipped
 * vertically and the bitmap is emitted. With no pipeline, an error is emitted instead.
 */
package app.render.task

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLES20.*
import com.brinelin.vidLight.opengl.render.VideoRender
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class SnapshotSource(val render: VideoRender) : ObservableOnSubscribe<Bitmap> {

    override fun subscribe(emitter: ObservableEmitter<Bitmap>) {
        render.glSurfaceView.queueEvent {
            val renderPipeline = render.renderPipeline
            var bitmap: Bitmap? = null
            if (renderPipeline != null) {
                // The crop rect was set to the full output size in `RenderSetupTask`, so the
                // snapshot has the export's dimensions.
                val w = renderPipeline.orthoCube.rect.width() // px
                val h = renderPipeline.orthoCube.rect.height() // px
                // Four bytes per RGBA pixel, so 1080x1920 needs 8,294,400 bytes.
                val pixelBuffer = ByteBuffer.allocateDirect(w * h * 4)
                pixelBuffer.order(ByteOrder.LITTLE_ENDIAN)
                val textures = IntArray(1)
                GLES20.glGenTextures(1, textures, 0)
                val texture = textures[0]
                // 生成纹理
                if (texture != 0) {
                    glBindTexture(GL_TEXTURE_2D, texture)
                    glTexParameteri(
                        GL_TEXTURE_2D,
                        GL_TEXTURE_WRAP_S,
                        GL_CLAMP_TO_EDGE
                    )
                    glTexParameteri(
                        GL_TEXTURE_2D,
                        GL_TEXTURE_WRAP_T,
                        GL_CLAMP_TO_EDGE
                    )
                    // 设置纹理过滤参数
                    glTexParameterf(
                        GL_TEXTURE_2D,
                        GL_TEXTURE_MIN_FILTER,
                        GL_NEAREST.toFloat()
                    )
                    glTexParameterf(
                        GL_TEXTURE_2D,
                        GL_TEXTURE_MAG_FILTER,
                        GL_NEAREST.toFloat()
                    )
                    // Null data allocates w by h storage without uploading any pixels.
                    glTexImage2D(
                        GL_TEXTURE_2D,
                        0,
                        GL_RGBA,
                        w,
                        h,
                        0,
                        GL_RGBA,
                        GL_UNSIGNED_BYTE,
                        null
                    )
                    glBindTexture(GL_TEXTURE_2D, 0)
                }
                glBindTexture(GL_TEXTURE_2D, 0)
                val framebuffers = IntArray(1)
                GLES20.glGenFramebuffers(1, framebuffers, 0)
                // 绑定帧缓冲
                GLES20.glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[0])
                // Attaches the texture as the color target, so the draws below land in it and
                // `glReadPixels` reads from it.
                GLES20.glFramebufferTexture2D(
                    GL_FRAMEBUFFER,
                    GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D,
                    texture,
                    0
                )
                GLES20.glBindFramebuffer(GL_FRAMEBUFFER, framebuffers[0])
                glClearColor(0f, 0f, 0f, 0.0f)
                // 清除颜色缓冲
                glClear(GL_COLOR_BUFFER_BIT)

                glDisable(GL_BLEND)
                // 渲染所要显示的纹理
                val filters = renderPipeline.filters
                // The index counts every filter in the pipeline, including skipped ones, so the
                // blend decision depends on the filter's position in the whole pipeline. The video
                // group is index 0 when no backdrop was added and is drawn opaque. It is index 1
                // when a backdrop was added and is alpha-blended over it.
                var index = 0
                for (filter in filters) {
                    // Any filter without one of the two video names is not drawn into the
                    // snapshot.
                    if (filter.name != "edit_video_blur_uniqueId"
                        && filter.name != "edit_video_uniqueId"
                    ) {
                        index++
                        continue
                    }
                    // `renderToTexture` returns a fresh texture, which is deleted once it has been
                    // drawn.
                    val filterTextureId: Int = filter.renderToTexture()

                    //计算滤镜变形矩阵
                    val coords: FloatArray = renderPipeline.orthoCube.computeCoords(
                        filter.width,
                        filter.height
                    )
                    // The viewport is reset to the full crop rect for each layer after that layer
                    // has rendered to its own texture.
                    glViewport(
                        0,
                        0,
                        renderPipeline.orthoCube.rect.width(),
                        renderPipeline.orthoCube.rect.height()
                    )
                    glDisable(GL_BLEND)
                    if (index > 0) {
                        //确定如何把纹理绘制到之前一层已经绘制的纹理上，默认是覆盖。
                        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
                        // 混合模式，默认是覆盖
                        glEnable(GL_BLEND)
                    }
                    // A direct buffer in native order, with four bytes per float, holds the vertex
                    // coordinates for the draw call.
                    val cubeBuffer =
                        ByteBuffer.allocateDirect(coords.size * 4)
                    cubeBuffer.order(ByteOrder.nativeOrder())
                    val coordBuffer: FloatBuffer = cubeBuffer.asFloatBuffer()
                    coordBuffer.put(coords)
                    coordBuffer.position(0)
                    renderPipeline.drawTexture(
                        filterTextureId,
                        coordBuffer,
                        filter.updateModelMatrix()
                    )
                    glDeleteTextures(1, intArrayOf(filterTextureId), 0)
                    index++
                }
                pixelBuffer.rewind()
                // Reads the whole framebuffer as RGBA bytes. This matches the in-memory byte order
                // that ARGB_8888 uses, so `copyPixelsFromBuffer` takes the bytes unchanged.
                GLES20.glReadPixels(
                    0,
                    0,
                    w,
                    h,
                    GL_RGBA,
                    GL_UNSIGNED_BYTE,
                    pixelBuffer
                )
                bitmap = Bitmap.createBitmap(
                    w,
                    h,
                    Bitmap.Config.ARGB_8888
                )
                pixelBuffer.rewind()
                bitmap.copyPixelsFromBuffer(pixelBuffer)
                // The offscreen texture and framebuffer are released, and binding 0 returns
                // drawing to the default framebuffer.
                glDeleteTextures(1, intArrayOf(texture), 0)
                glBindFramebuffer(GL_FRAMEBUFFER, 0)
                GLES20.glDeleteFramebuffers(1, framebuffers, 0)
            }
            // Either the bitmap or an error is sent, and onComplete follows in both cases.
            if (bitmap != null) {
                val matrix = Matrix()
                // GL returns rows bottom-up, so a scale of -1 on y turns the image right side up.
                // `createBitmap` keeps the flipped result within the bitmap's bounds.
                matrix.postScale(1f, -1f, 0.5f, 0.5f)
                bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )
                emitter.onNext(bitmap)
            } else {
                // This branch is reached only when the pipeline was null.
                emitter.onError(Exception("snapShot bitmap failed"))
            }
            emitter.onComplete()
        }
    }
}
