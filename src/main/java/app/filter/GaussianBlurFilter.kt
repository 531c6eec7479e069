/*
 * Blurs a texture with a separable Gaussian in two passes. draw renders the input into a first
 * offscreen texture with a vertical pass, then renders that texture into a second one with a
 * horizontal pass, and returns the second. Both passes go through drawPass, which picks the
 * direction with the isVertical uniform and one-texel step sizes, and both use one program whose
 * kernel width comes from radius. The vertical pass reads texture coordinates from coordBuffer and
 * the horizontal pass from the shared GlFilter.textureBuffer. The input texture, the intermediate
 * texture and both framebuffers are deleted before returning.
 */
package app.filter

import android.opengl.GLES20
import android.util.Log
import android.util.Size
import app.ShaderUtils
import app.gl.filter.GlFilter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class GaussianBlurFilter : Filter() {

    /**
     * Built in the first init block and deleted by release; the filter cannot draw after that.
     */
    var program = 0

    var positionHandle = 0
    var texCoordHandle = 0
    var textureHandle = 0
    var texture1Handle = 0
    var verticalHandle = 0
    var radiusHandle = 0
    var widthOffsetHandle = 0
    var heightOffsetHandle = 0

    /**
     * The shader averages 2*radius+1 taps along one axis. Each tap is weighted exp(-x²/2σ²), with
     * x from -radius to +radius and σ = (radius+1)/2. Dividing by the weight sum cancels the 1/σ
     * factor and makes the weights total 1. With radius 20 there are 41 taps, σ is 10.5, and the
     * outermost tap weighs about 0.16 of the center tap. The result is then darkened by 0.002, and
     * alpha comes from the last tap sampled.
     */
    init {
        program = ShaderUtils.createProgram(
                """
        attribute vec4 aPosition;
        attribute vec4 aTextureCoord;
        varying vec2 vTextureCoord;
        void main() {
            gl_Position = aPosition;
            vTextureCoord = aTextureCoord.xy;
        }""",
                """#extension GL_OES_EGL_image_external : require
        precision mediump float;
        varying vec2 vTextureCoord;
        uniform sampler2D sTexture;
        uniform sampler2D s1Texture;
        uniform int isVertical;
        uniform int uRadius;
        uniform float uWidthOffset;
        uniform float uHeightOffset;
        mediump float getGaussWeight(mediump float currentPos, mediump float sigma) {
        return 1.0 / sigma * exp(-(currentPos * currentPos) / (2.0 * sigma * sigma));
        }
        void main() {
        
        int diameter = 2 * uRadius + 1;
        vec4 sampleTex;
        vec3 col = vec3(0.0);
        float weightSum = 0.0;
        for(int i = 0; i < diameter; i++) {
        vec4 offset = vec4(float(i - uRadius) * uWidthOffset, float(i - uRadius) * uHeightOffset, 0, 0);
        vec2 temp = vTextureCoord.st + offset.xy;
        
        if (isVertical == 0) {
            sampleTex = vec4(texture2D(sTexture, temp));
        } else if (isVertical == 1) {
            sampleTex = vec4(texture2D(s1Texture, temp));
        }
        float index = float(i);
        float gaussWeight = getGaussWeight(index - float(diameter - 1)/2.0, (float(diameter - 1)/2.0 + 1.0) / 2.0);
        col += sampleTex.rgb * gaussWeight;
        weightSum += gaussWeight;
        }
        // 亮度
        float brightness = -0.002;
        
        vec4 temp = vec4(col / weightSum + vec3(brightness), sampleTex.a);
        
        gl_FragColor = temp;
        }""")
        // A zero program id is treated as failure. Any name the linked program lacks gives
        // location -1, and uniforms set through -1 are ignored.
        if (program == 0) {
            throw RuntimeException("Unable to create program")
        }
        Log.d("BlurFilter", "Created program $program BlurFilter")
        // get locations of attributes and uniform
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord")
        textureHandle = GLES20.glGetUniformLocation(program, "sTexture")
        texture1Handle = GLES20.glGetUniformLocation(program, "s1Texture")
        verticalHandle = GLES20.glGetUniformLocation(program, "isVertical")
        radiusHandle = GLES20.glGetUniformLocation(program, "uRadius")
        widthOffsetHandle = GLES20.glGetUniformLocation(program, "uWidthOffset")
        heightOffsetHandle = GLES20.glGetUniformLocation(program, "uHeightOffset")
    }

    var size: Size = Size(100, 100)
    /**
     * A direct buffer in native byte order, as Android's glVertexAttribPointer expects. It holds
     * four (s, t) pairs in triangle-strip order, and only the vertical pass reads it.
     */
    var coordBuffer: FloatBuffer

    init {
        // Until VideoFilter.setAspectRatio replaces them, the whole texture: a 1:1 crop of 100x100.
        val aTextureCoord = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
        val byteBuffer = ByteBuffer.allocateDirect(aTextureCoord.size * 4)
        byteBuffer.order(ByteOrder.nativeOrder())
        coordBuffer = byteBuffer.asFloatBuffer()
        coordBuffer.put(aTextureCoord)
        coordBuffer.position(0)
    }

    /**
     * Half-width of the kernel in texels. Every fragment samples 2*radius+1 times per pass, so 20
     * means 41 lookups in each of the two passes.
     */
    var radius = 20

    /**
     * Deletes only the program; each draw frees its own textures and framebuffers.
     */
    override fun release() {
        GLES20.glDeleteProgram(program)
    }

    /**
     * Consumes textureId, which is deleted at the end, and returns a new width-by-height texture
     * that the caller must delete. The viewport is set once here and serves both passes, because
     * both targets are the same size.
     */
    override fun draw(textureId: Int, width: Int, height: Int): Int {
        GLES20.glViewport(0, 0, width, height)

        // 第一次滤镜处理
        // 创建输出纹理
        val outputTexture1 = IntArray(1)
        GLES20.glGenTextures(1, outputTexture1, 0)
        if (outputTexture1[0] != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture1[0])
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            // 设置环绕方向T GL_CLAMP_TO_EDGE:边缘拉伸
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // 设置过滤方式 GL_TEXTURE_MIN_FILTER缩小， GL_NEAREST:使用原始纹理上颜色值最接近的像素替换
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
            // 设置过滤方式 GL_TEXTURE_MAG_FILTER放大， GL_NEAREST:使用原始纹理上颜色值最接近的像素替换
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST.toFloat())
            // 根据以上指定的参数，生成一个2D纹理
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        }
        // 解绑 GL_TEXTURE_2D GL_TEXTURE0
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // 创建离屏缓冲区
        val frameBuffers = IntArray(1)
        GLES20.glGenFramebuffers(1, frameBuffers, 0)
        // 绑定离屏缓冲区 GL_FRAMEBUFFER
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0])
        // 将纹理添加到离屏缓冲区的颜色关联对象上: GL_FRAMEBUFFER:使用的缓冲区类型  GL_COLOR_ATTACHMENT0:颜色关联对象  GL_TEXTURE_2D:二维纹理  outputTexture1[0]:纹理ID
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outputTexture1[0], 0)
        // 指定操作离屏缓冲区
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0])
        // 先清除颜色缓冲区
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        // Clearing to transparent black first leaves any area the quad does not cover empty, not
        // holding the texture's uninitialized storage.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // First pass: a vertical blur of the input, positioned by the coordBuffer coordinates.
        drawPass(textureId, true, width, height)


        // 第二次滤镜处理
        // 创建输出纹理
        val outputTexture2 = IntArray(1)
        GLES20.glGenTextures(1, outputTexture2, 0)
        if (outputTexture2[0] != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture2[0])
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            // 设置环绕方向T GL_CLAMP_TO_EDGE:边缘拉伸
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // 设置过滤方式 GL_TEXTURE_MIN_FILTER缩小， GL_NEAREST:使用原始纹理上颜色值最接近的像素替换
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST.toFloat())
            // 设置过滤方式 GL_TEXTURE_MAG_FILTER放大， GL_NEAREST:使用原始纹理上颜色值最接近的像素替换
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST.toFloat())
            // 根据以上指定的参数，生成一个2D纹理
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        }
        // 解绑 GL_TEXTURE_2D GL_TEXTURE0
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // 创建离屏缓冲区
        val frameBuffers2 = IntArray(1)
        GLES20.glGenFramebuffers(1, frameBuffers2, 0)
        // 绑定离屏缓冲区 GL_FRAMEBUFFER
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers2[0])
        // 将纹理添加到离屏缓冲区的颜色关联对象上: GL_FRAMEBUFFER:使用的缓冲区类型  GL_COLOR_ATTACHMENT0:颜色关联对象  GL_TEXTURE_2D:二维纹理  outputTexture2[0]:纹理ID
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, outputTexture2[0], 0)
        // 指定操作离屏缓冲区
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers2[0])
        // 先清除颜色缓冲区
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // The second pass reads the first pass's result, so it must come after it. It blurs
        // horizontally with the shared texture coordinates, which completes the 2D blur.
        drawPass(outputTexture1[0], false, width, height)

        // 释放离屏缓冲区
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // Each framebuffer is unbound before it is deleted. Its attached texture stays valid on
        // its own after that.
        GLES20.glDeleteFramebuffers(1, frameBuffers, 0)

        // 释放离屏缓冲区
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glDeleteFramebuffers(1, frameBuffers2, 0)

        // 释放纹理
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        // The intermediate texture is freed; only outputTexture2 outlives the call.
        GLES20.glDeleteTextures(1, intArrayOf(outputTexture1[0]), 0)

        return outputTexture2[0]
    }

    /**
     * Draws one blur pass into whatever framebuffer is bound. The same texture goes to unit 0
     * (sTexture) and unit 1 (s1Texture). isVertical picks which sampler the shader reads: 0 for
     * the vertical pass, 1 for the horizontal pass.
     */
    fun drawPass(textureId: Int, vertical: Boolean, width: Int, height: Int) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(textureHandle, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(texture1Handle, 1)
        if (vertical) {
            GLES20.glUniform1i(verticalHandle, 0)
        } else {
            GLES20.glUniform1i(verticalHandle, 1)
        }
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, GlFilter.positionBuffer)
        GLES20.glEnableVertexAttribArray(texCoordHandle)
        if (vertical) {
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, coordBuffer)
        } else {
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, GlFilter.textureBuffer)
        }
        GLES20.glUniform1i(radiusHandle, radius)
        GLES20.glUniform1i(verticalHandle, if (vertical) 0 else 1)
        // 采样步长：一个像素对应的纹理坐标偏移，只在一个方向上生效
        GLES20.glUniform1f(widthOffsetHandle, if (vertical) 0.0f else 1.0f / width)
        // For height 1080 the vertical step is 1/1080, so radius 20 reaches ±20 rows of texels.
        GLES20.glUniform1f(heightOffsetHandle, if (vertical) 1.0f / height else 0.0f)
        // Draws a fixed four-vertex triangle strip, matching the four coordinate pairs in
        // coordBuffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        //重置position的buffer
        GlFilter.positionBuffer.rewind()
        //重置textureCoord的buffer
        GlFilter.textureBuffer.rewind()
        // coordBuffer is rewound too, so the next vertical pass reads from its first pair.
        coordBuffer.rewind()
        // Unbinds the attribute arrays and the program for the next filter. The texture unbind
        // below applies to unit 1, the last unit made active.
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glUseProgram(0)
    }
}
