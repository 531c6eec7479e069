package app.gl.filter

import android.graphics.Color
import android.opengl.GLES20
import app.ShaderUtils
import app.filter.path.PathSmoother
import app.render.model.Line
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Draws sketch lines into a transparent width x height texture: each line is smoothed by
 * PathSmoother and stamped as point sprites of the brush texture (sourceTextureId), tinted by the
 * line's colour and sized by its pointSize. Line points are fractions of the layer, y down.
 */
class LineLayer : GlFilter() {

    /**
     * The brush bitmap's texture, sampled over each point sprite.
     */
    var sourceTextureId = 0

    /**
     * Multiplies the point sizes: the export draws the layer larger than the preview.
     */
    var pointScale = 1f

    private var lineList: List<Line> = ArrayList()
    private var dirty = true
    private val strokes = ArrayList<Pair<Line, FloatArray>>()

    private var program: Int = 0
    private var positionHandle = 0
    private var textureHandle = 0
    private var colorHandle = 0
    private var pointSizeHandle = 0

    init {
        program = ShaderUtils.createProgram(
            """
        attribute vec2 aPosition;
        uniform float uPointSize;

        void main() {
            gl_Position = vec4(aPosition.x * 2.0 - 1.0, 1.0 - aPosition.y * 2.0, 0.0, 1.0);
            gl_PointSize = uPointSize;
        }""",
            """
        precision mediump float;
        uniform sampler2D sTexture;
        uniform vec4 uColor;
        void main() {
                vec4 brush = texture2D(sTexture, gl_PointCoord);
                gl_FragColor = vec4(uColor.rgb, uColor.a * brush.a);
        }"""
        )
        if (program == 0) {
            throw RuntimeException("Unable to create program")
        }
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        textureHandle = GLES20.glGetUniformLocation(program, "sTexture")
        colorHandle = GLES20.glGetUniformLocation(program, "uColor")
        pointSizeHandle = GLES20.glGetUniformLocation(program, "uPointSize")
    }

    /**
     * Replaces the lines drawn from the next frame on; they are smoothed again at that draw.
     */
    fun updateLines(lines: List<Line>) {
        lineList = lines
        dirty = true
    }

    override fun release() {
        super.release()
        GLES20.glDeleteProgram(program)
    }

    override fun renderToTexture(): Int {
        if (dirty) {
            strokes.clear()
            for (line in lineList) {
                val points = PathSmoother.smoothPoints(line.pointList, width, height, line.pointSize * pointScale)
                val array = FloatArray(points.size * 2)
                points.forEachIndexed { i, p ->
                    array[i * 2] = p.x
                    array[i * 2 + 1] = p.y
                }
                strokes.add(line to array)
            }
            dirty = false
        }

        val frameBuffers = IntArray(1)
        val destTextureId = bindNewTarget(frameBuffers, GLES20.GL_LINEAR)
        // Sprites of one stroke overlap, so they blend; the alpha channel accumulates coverage.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFuncSeparate(
            GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
            GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA
        )

        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTextureId)
        GLES20.glUniform1i(textureHandle, 0)
        GLES20.glEnableVertexAttribArray(positionHandle)
        for ((line, points) in strokes) {
            if (points.isEmpty()) continue
            val buffer = ByteBuffer.allocateDirect(points.size * 4).run {
                order(ByteOrder.nativeOrder())
                asFloatBuffer().apply {
                    put(points)
                    position(0)
                }
            }
            GLES20.glUniform4f(
                colorHandle,
                Color.red(line.color) / 255f,
                Color.green(line.color) / 255f,
                Color.blue(line.color) / 255f,
                Color.alpha(line.color) / 255f
            )
            GLES20.glUniform1f(pointSizeHandle, line.pointSize * pointScale)
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, buffer)
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, points.size / 2)
        }
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glUseProgram(0)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glDeleteFramebuffers(1, frameBuffers, 0)
        return destTextureId
    }
}
