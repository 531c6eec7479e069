/*
 * Compiles, once at construction, a program that samples an external OES texture through
 * textureMatrix onto a full-screen quad. renderToTexture runs it into a fresh framebuffer target
 * and leaves framebuffer 0 bound, so EffectManager.renderFrame can draw the returned texture next
 * and then delete it. Every call needs the GL thread whose context made the program.
 */
package app.video.editor.render.filter

import android.opengl.GLES11Ext
import android.opengl.GLES20
import app.ShaderUtils
import app.gl.filter.GlFilter

/**
 * Draws an external OES texture (a video layer's SurfaceTexture, transformed by textureMatrix) into
 * a new width x height 2D texture: a video layer's pass, and FilterGroup's first one.
 */
class ExternalTextureFilter : GlFilter() {

    private var program: Int = 0
    private var positionHandle = 0
    private var textureHandle = 0
    private var texCoordHandle = 0
    private var matrixHandle = 0

    init {
        program = ShaderUtils.createProgram(
            """
        attribute vec4 aPosition;
        attribute vec4 aTextureCoord;
        varying vec2 vTextureCoord;
        uniform mat4 uTextureMatrix;

        void main() {
            gl_Position = aPosition;
            vTextureCoord = (uTextureMatrix*aTextureCoord).xy;
        }""",

            """#extension GL_OES_EGL_image_external : require
        precision mediump float;
        varying vec2 vTextureCoord;
        uniform samplerExternalOES sTexture;
        void main() {
                gl_FragColor =  texture2D(sTexture, vTextureCoord);
        }"""
        )
        // A zero id means no program was made, so construction fails rather than keeping a filter
        // that cannot draw.
        if (program == 0) {
            throw RuntimeException("Unable to create program")
        }

        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        textureHandle = GLES20.glGetUniformLocation(program, "sTexture")
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord")
        matrixHandle = GLES20.glGetUniformLocation(program, "uTextureMatrix")
    }

    override fun release() {
        super.release()
        GLES20.glDeleteProgram(program)
    }

    /**
     * The caller owns the returned texture; textureId stays with the video layer.
     */
    override fun renderToTexture(): Int {
        val frameBuffers = IntArray(1)
        val destTextureId = bindNewTarget(frameBuffers, GLES20.GL_NEAREST)
        // renderFrame leaves blending on after drawing any layer past the first, so it is switched
        // off here or the frame would mix into the new texture.
        GLES20.glDisable(GLES20.GL_BLEND)

        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // An external texture binds to GL_TEXTURE_EXTERNAL_OES, matching the samplerExternalOES in
        // the shader.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniform1i(textureHandle, 0)

        GLES20.glEnableVertexAttribArray(positionHandle)
        // The stride is 12 bytes, 3 floats of 4 bytes per vertex; the texture coordinates below
        // use 8, 2 floats.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, positionBuffer)
        GLES20.glEnableVertexAttribArray(texCoordHandle)
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, textureMatrix, 0)
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, textureBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // The buffers are rewound so the next draw that reads them starts at the first vertex
        // again.
        positionBuffer.rewind()
        textureBuffer.rewind()

        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES20.glUseProgram(0)
        // Unbinding before deleting leaves the default target bound; the texture outlives its
        // deleted framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glDeleteFramebuffers(1, frameBuffers, 0)
        return destTextureId
    }
}
