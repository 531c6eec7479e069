/*
 * Renders a pulsing ghost effect by blending the image with a zoomed copy of itself, where the
 * zoom and the copy's weight follow timeValue. The shader program and its locations are resolved
 * once at construction, so the object must be built on a thread with a current GL context. Each
 * draw renders the input texture through a temporary framebuffer into a newly allocated texture.
 * It then deletes the input and returns the new texture, so filters chain by feeding one result
 * into the next.
 */
package app.filter

import android.opengl.GLES20
import android.util.Log
import app.ShaderUtils
import app.gl.filter.GlFilter.Companion as VertexBuffers

/**
 * 灵魂出窍
 */
class GhostFilter : Filter() {
    // shader位置
    private var positionLocation: Int = 0
    private var texCoordLocation :Int= 0
    private var textureLocation :Int = 0
    /**
     * Location of the Time uniform, set from timeValue on every draw.
     */
    private var timeLocation:Int = 0
    private val vertexShader = """
        attribute vec4 aPosition;
        attribute vec4 aTextureCoord;
        varying vec2 vTextureCoord;
        void main() {
            gl_Position = aPosition;
            vTextureCoord = aTextureCoord.xy;
        }"""
    /**
     * With a 0.7 s cycle, Time 0.35 gives progress 0.5, alpha 0.2 and scale 1.4, so edge
     * coordinate 1.0 samples 0.5 + 0.5/1.4 ≈ 0.857 and the output is 80% original plus 20% zoomed;
     * at progress 0 both samples coincide and the image is unchanged.
     */
    private val fragmentShader = """
        precision highp float;
        // 纹理采样器
        uniform sampler2D sTexture;
        // 纹理坐标
        varying vec2 vTextureCoord;
        // 时间戳(秒)
        uniform float Time;
        void main() {
            // 一次灵魂出窍效果的时长 0.7
           float duration = 0.7;
           // 透明度上限
           float maxAlpha = 0.4;
           // 放大图片上限
           float maxScale = 1.8;
           
           // 进度值[0,1]
           float progress = mod(Time, duration) / duration; // 0~1
           // 透明度[0,0.4]
           float alpha = maxAlpha * (1.0 - progress);
           // 缩放比例[1.0,1.8]
           float scale = 1.0 + (maxScale - 1.0) * progress;
           
           // 放大纹理坐标
           // 根据放大比例，得到放大纹理坐标 [0,0],[0,1],[1,1],[1,0]
           float weakX = 0.5 + (vTextureCoord.x - 0.5) / scale;
           float weakY = 0.5 + (vTextureCoord.y - 0.5) / scale;
           // 放大纹理坐标
           vec2 weakTextureCoords = vec2(weakX, weakY);
           
           // 获取对应放大纹理坐标下的纹素(颜色值rgba)
           vec4 weakMask = texture2D(sTexture, weakTextureCoords);
          
           // 原始的纹理坐标下的纹素(颜色值rgba)
           vec4 mask = texture2D(sTexture, vTextureCoord);
           
           // 颜色混合 默认颜色混合方程式 = mask * (1.0-alpha) + weakMask * alpha;
           gl_FragColor = mask * (1.0 - alpha) + weakMask * alpha;
        
        }
        """

    /**
     * Declared after both shader strings so they are already initialized when this initializer
     * runs; moved above them it would pass null sources.
     */
    private var program :Int = ShaderUtils.createProgram(vertexShader, fragmentShader)

    /**
     * Fails fast when compiling or linking returned 0, since every later GL call in draw needs a
     * valid program.
     */
    init {
        // Couldn't create a valid OpenGL ES program
        if (program == 0) {
            throw RuntimeException("Unable to create program")
        }
        Log.d("GhostFilter", "Created program " + program + " GhostFilter")
        // 获取shader中的参数property的位置
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition") // 顶点坐标
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord") // 纹理坐标
        textureLocation = GLES20.glGetUniformLocation(program, "sTexture") // 纹理
        timeLocation = GLES20.glGetUniformLocation(program, "Time") // 时间戳
    }


    /**
     * Allocates a width × height RGBA texture as the render target and stretches a full-screen
     * quad over it, so width and height set the output resolution; the vertex count is
     * positionBuffer.capacity() / 3, e.g. 12 floats give a 4-vertex strip.
     */
    override fun draw(textureId: Int, width: Int, height: Int): Int {
        val frameBuffers = IntArray(1)
        val frameBufferTextures = IntArray(1)
        // 生成FBO的纹理
        GLES20.glGenTextures(1, frameBufferTextures,0)
        var outTextureId = frameBufferTextures[0]
        if (outTextureId != 0) {
            // Clamp-to-edge wrapping and non-mipmap filtering keep a non-power-of-two texture
            // complete under OpenGL ES 2.0.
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
        )
        // 绑定FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0])


        // 激活指定程序
        GLES20.glUseProgram(program)
        // 激活纹理编号0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // 绑定纹理Id
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // 绑定纹理采样器
        GLES20.glUniform1i(textureLocation, 0);
        // 设置shader的时间戳
        GLES20.glUniform1f(timeLocation, timeValue)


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
        // The buffers live in the imported companion and are shared; rewinding keeps their read
        // position at zero for the next glVertexAttribPointer call.
        VertexBuffers.textureBuffer.rewind()

        // 解绑FBO
        GLES20.glBindFramebuffer(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_NONE
        )
        // 禁用指定属性
        GLES20.glDisableVertexAttribArray(positionLocation)
        GLES20.glDisableVertexAttribArray(texCoordLocation)

        // Leaves no texture or program bound, so the input texture can be deleted below and the
        // next filter's draw starts unbound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        //不使用着色器程序
        GLES20.glUseProgram(0)

        //取消FBO的绑定
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        // 删除fbo
        GLES20.glDeleteFramebuffers(frameBuffers.size, frameBuffers, 0)
        // 删除输入的纹理
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)

        // The caller owns the returned texture and must delete it or pass it to another draw; the
        // input id is already deleted and must not be reused.
        return outTextureId
    }

    /**
     * Seconds, read only in draw; the shader wraps it with mod 0.7, so 1.05 behaves like 0.35.
     */
    public var timeValue = 0f
}
