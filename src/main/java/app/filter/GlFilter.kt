/*
 * Shared base for shader filters that render a full-screen quad from an input texture into a fresh
 * output texture. Subclasses supply the two shader sources and set their own uniforms in
 * setExtraUniforms. draw calls it after the program is active and the input is bound to unit 0.
 * Each subclass must call initProgram from its own init block once its shader fields exist,
 * setting the program and the three locations draw relies on. draw deletes the input texture and
 * returns the new one for the caller to own.
 */
package app.filter

import android.opengl.GLES20
import app.ShaderUtils
import app.gl.filter.GlFilter.Companion as VertexBuffers

abstract class GlFilter : Filter() {

    /**
     * Set by initProgram; stays 0 until then.
     */
    var program:Int=0

    var textureLocation :Int = 0

    var positionLocation :Int = 0
    var texCoordLocation :Int= 0

    /**
     * Same sequence as GhostFilter.draw: a width × height RGBA target texture, a temporary
     * framebuffer, one triangle strip of positionBuffer.capacity() / 3 vertices, then cleanup that
     * deletes the framebuffer and the input texture.
     */
    override fun draw(textureId: Int, width: Int, height: Int): Int {
        val frameBuffers = IntArray(1)
        val frameBufferTextures = IntArray(1)
        // 生成FBO的纹理
        GLES20.glGenTextures(1, frameBufferTextures,0)
        val outTextureId = frameBufferTextures[0]
        if (outTextureId != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outTextureId)
            // 设置环绕方向S，截取，不平铺
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE
            )
            // 设置环绕方向T，截取，不平铺
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE
            )
            // 设置缩小过滤为使用最近点采样
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST.toFloat()
            )
            // 设置放大过滤
            GLES20.glTexParameterf(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_NEAREST.toFloat()
            )
            // 设置FBO分配内存大小
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                width,
                height,
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                null
            )
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_NONE)
        }

        // 解绑纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_NONE)
        // 创建FBO
        GLES20.glGenFramebuffers(1, frameBuffers,0)
        // 绑定FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0])
        // 将纹理附着到FBO的COLOR_ATTACHMENT0位置，draw的时候glDrawArrays将绘制上一环节的纹理结果
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            outTextureId,
            0
        );
        // 绑定FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);

        // 激活指定程序
        GLES20.glUseProgram(program)
        // 激活纹理编号0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // 绑定纹理Id
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // 绑定纹理采样器
        GLES20.glUniform1i(textureLocation, 0);

        // 设置shader其他的着色器参数
        setExtraUniforms(width,height)

        // 启用指定属性
        GLES20.glEnableVertexAttribArray(positionLocation);
        // 顶点坐标每次读取三个顶点值之后的 stride = 3 * 4(4个字节)
        GLES20.glVertexAttribPointer(
            positionLocation, 3,
            GLES20.GL_FLOAT, false, 3 * 4,
            VertexBuffers.positionBuffer
        )
        // 启用指定属性
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        // 纹理坐标(s,t)每次读取两个值之后的 stride = 2 * 4(4个字节)
        GLES20.glVertexAttribPointer(
            texCoordLocation, 2,
            GLES20.GL_FLOAT, false, 2 * 4,
            VertexBuffers.textureBuffer
        )
        // 绘制矩形
        GLES20.glDrawArrays(
            GLES20.GL_TRIANGLE_STRIP, 0,
            VertexBuffers.positionBuffer.capacity() / 3
        )
        // 参数回零
        VertexBuffers.positionBuffer.rewind()
        // Rewinds the shared buffers so the next filter's glVertexAttribPointer reads from the
        // start.
        VertexBuffers.textureBuffer.rewind()

        // 解绑FBO
        GLES20.glBindFramebuffer(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_NONE
        )
        // 禁用指定属性
        GLES20.glDisableVertexAttribArray(positionLocation)
        GLES20.glDisableVertexAttribArray(texCoordLocation)

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        //不使用着色器程序
        GLES20.glUseProgram(0)

        //取消FBO的绑定
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // 删除fbo
        GLES20.glDeleteFramebuffers(frameBuffers.size, frameBuffers, 0)
        // 删除输入的纹理
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)

        // Ownership of the new texture passes to the caller; the input id is no longer valid.
        return outTextureId
    }

    /**
     * Called while the program is in use, so glUniform calls here target it; width and height are
     * the output size.
     */
    abstract fun setExtraUniforms(width: Int,height: Int)

    abstract fun getVertexShader(): String

    abstract fun getFragmentShader(): String

    /**
     * Not called from this class's constructor, because the base is built before subclass fields
     * and getVertexShader would still see uninitialized strings; throws if linking fails and needs
     * a current GL context.
     */
    fun initProgram() {
        program = ShaderUtils.createProgram(getVertexShader(), getFragmentShader())
        // Couldn't create a valid OpenGL ES program
        if (program == 0) {
            throw RuntimeException("Unable to create program")
        }
        // 获取shader中的参数property的位置
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition") // 顶点坐标
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord") // 纹理坐标
        textureLocation = GLES20.glGetUniformLocation(program, "sTexture") // 纹理
    }

}
