/*
 * Renders a time-driven zoom with a color split. draw(textureId, width, height) creates a new RGBA
 * texture of the given size and attaches it to a temporary framebuffer. The private
 * draw(textureId) pass then samples the input into it through the shader. The caller sets time
 * before each call, and the shader turns it into a progress value that repeats every 0.7 and
 * drives both the zoom and the split. The input texture is deleted and the new texture id is
 * returned.
 */
package app.filter

import android.opengl.GLES20
import app.ShaderUtils
import app.gl.filter.GlFilter

class ChromaOffsetFilter : Filter() {

    /**
     * The fragment stage maps progress p = mod(Time, 0.7)/0.7 to a zoom of 1 + 0.1p about the
     * center and a shift of 0.02p on both axes. Red is sampled at +shift, blue at -shift, and
     * green and alpha at the zoomed point. Example: Time 1.05 gives p 0.5, scale 1.05 and shift
     * 0.01, so coordinate 0 reads from 0.5 - 0.5/1.05 ≈ 0.024.
     */
    var program = ShaderUtils.createProgram(
        """
        attribute vec4 aPosition;
        attribute vec4 aTextureCoord;
        varying vec2 vTextureCoord;
        void main() {
            gl_Position = aPosition;
            vTextureCoord = aTextureCoord.xy;
        }""",
        """
            precision highp float;
            // 纹理采样器
            uniform sampler2D sTexture;
            // 纹理坐标
            varying vec2 vTextureCoord;
            // 时间戳
            uniform float Time;
            void main() {
              // 一次抖动滤镜的时长 0.7
                float duration = 0.7;
                // 放大图片上限
                float maxScale = 1.1;
                // 颜色偏移步长
                float offset = 0.02;
                
                // 进度[0,1]
                float progress = mod(Time, duration) / duration; // 0~1
                // 颜色偏移值范围[0,0.02]
                vec2 offsetCoords = vec2(offset, offset) * progress;
                // 缩放范围[1.0-1.1];
                float scale = 1.0 + (maxScale - 1.0) * progress;
                
                // 放大纹理坐标.
                vec2 ScaleTextureCoords = vec2(0.5, 0.5) + (vTextureCoord - vec2(0.5, 0.5)) / scale;
                
                // 获取3组颜色rgb
                // 原始颜色+offsetCoords
                vec4 maskR = texture2D(sTexture, ScaleTextureCoords + offsetCoords);
                // 原始颜色-offsetCoords
                vec4 maskB = texture2D(sTexture, ScaleTextureCoords - offsetCoords);
                // 原始颜色
                vec4 mask = texture2D(sTexture, ScaleTextureCoords);
                
                // 从3组来获取颜色:
                // maskR.r,mask.g,maskB.b 注意这3种颜色取值可以打乱或者随意发挥.不一定写死.只是效果会有不一样.大家可以试试.
                // mask.a 获取原图的透明度
                gl_FragColor = vec4(maskR.r, mask.g, maskB.b, mask.a);
            }
            """
    )

    var positionHandle = 0
    var texCoordHandle = 0
    var textureHandle = 0
    var timeHandle = 0

    /**
     * This runs after the program initializer, so program is already built, and a zero id is
     * treated as failure. A name that GL cannot find gives location -1, and glUniform calls on -1
     * are ignored.
     */
    init {
        if (program == 0) {
            throw RuntimeException("Unable to create program")
        }
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord")
        textureHandle = GLES20.glGetUniformLocation(program, "sTexture")
        timeHandle = GLES20.glGetUniformLocation(program, "Time")
    }

    /**
     * Only the private draw pass reads this. The shader wraps it with mod(Time, 0.7), so 0 shows
     * the frame unzoomed and unsplit.
     */
    var time = 0.0f
    /**
     * The call consumes textureId: it is deleted before returning, so callers must not reuse it.
     * The returned width-by-height texture belongs to the caller.
     */
    override fun draw(textureId: Int, width: Int, height: Int): Int {
        // 创建out纹理
        val outputTexture = IntArray(1)
        GLES20.glGenTextures(1, outputTexture, 0)
        if (outputTexture[0] != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture[0])
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            // 设置环绕方向T GL_CLAMP_TO_EDGE:边缘拉伸
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // 设置过滤方式 GL_TEXTURE_MIN_FILTER缩小， GL_NEAREST:使用原始纹理上颜色值最接近的像素替换
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
            // 设置过滤方式 GL_TEXTURE_MAG_FILTER放大， GL_NEAREST:使用原始纹理上颜色值最接近的像素替换
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST.toFloat())
            // 根据以上指定的参数，生成一个2D纹理,向重定向纹理中写入空数据
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            // 解绑 GL_TEXTURE_2D GL_TEXTURE0
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        }

        // 解绑 GL_TEXTURE_2D GL_TEXTURE0
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        // 创建离屏缓冲区
        val frameBuffers = IntArray(1)
        GLES20.glGenFramebuffers(1, frameBuffers, 0)
        // 绑定离屏缓冲区 GL_FRAMEBUFFER
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0])
        // 将纹理添加到离屏缓冲区的颜色关联对象上: GL_FRAMEBUFFER:使用的缓冲区类型  GL_COLOR_ATTACHMENT0:颜色关联对象  GL_TEXTURE_2D:二维纹理  outputTexture[0]:纹理ID
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outputTexture[0], 0)
        // 指定操作离屏缓冲区
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0])

        // This must run while frameBuffers[0] is bound, because that binding sends the quad into
        // outputTexture[0].
        draw(textureId)

        // 取消绑定
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // Clears the state set by draw(textureId), so the next filter starts with no attribute
        // arrays, texture or program bound.
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glUseProgram(0)

        // 解绑离屏缓冲区
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // 释放离屏缓冲区
        GLES20.glDeleteFramebuffers(1, frameBuffers, 0)
        // 释放纹理
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)

        return outputTexture[0]
    }

    /**
     * Binds the input to unit 0 to match sTexture being set to 0, uploads time, and draws from the
     * shared GlFilter buffers.
     */
    private fun draw(textureId: Int) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(textureHandle, 0)

        GLES20.glUniform1f(timeHandle, time)

        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, GlFilter.positionBuffer)
        GLES20.glEnableVertexAttribArray(texCoordHandle)
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, GlFilter.textureBuffer)

        // The vertex count is the position buffer's capacity at three floats per vertex; for
        // example, 12 floats give a 4-vertex strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, GlFilter.positionBuffer.capacity() / 3)

        //重置position的buffer
        GlFilter.positionBuffer.rewind()
        //重置textureCoord的buffer
        GlFilter.textureBuffer.rewind()
    }

}
