package com.brinelin.vidLight.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.util.AttributeSet
import android.util.Size
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.ShaderUtils
import app.gl.filter.GlFilter
import app.gl.filter.LineLayer
import app.render.model.Line
import com.brinelin.vidLight.R
import java.nio.FloatBuffer
import java.util.concurrent.CopyOnWriteArrayList
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * GL view of the sketch screens. It draws the background bitmap and, over it, the committed lines
 * of lineList through the LineLayer "sketch_unique_id" (points are fractions of the view, y down).
 *
 * Between saveSketch and removeSketch a preview is drawn on top: the stroke being drawn, as last
 * passed to updateLineStyle(line = ...) in brush-view pixels, or with saveSketch(true) the sample
 * stroke currentLine (seeded by PointsLayoutTask) in the square surfaceSize at sketchOffset, so
 * that brush size and colour changes can be seen. Renders on demand and follows the host's
 * lifecycle once added as an observer.
 */
class PointsGLSurfaceView(context: Context, attrs: AttributeSet?) : GLSurfaceView(context, attrs),
    LifecycleObserver {

    val sketchOffset = Point()
    var surfaceSize = Size(0, 0)

    /**
     * The brush as it stands (colour and size) on a sample stroke.
     */
    var currentLine: Line? = Line(Color.RED, 55f, ArrayList())

    var lineList = ArrayList<Line>()
        private set

    var sketchEngine: SketchEngine? = null
        private set

    @Volatile
    internal var strokeLine: Line? = null

    @Volatile
    internal var showStroke = false

    @Volatile
    internal var showSample = false

    init {
        setEGLContextClientVersion(2)
        sketchEngine = SketchEngine(this)
        setRenderer(sketchEngine)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setBackgroundBitmap(bitmap: Bitmap) {
        sketchEngine?.backgroundBitmap = bitmap
        sketchEngine?.backgroundDirty = true
        requestRender()
    }

    fun setLineList(list: ArrayList<Line>) {
        lineList = list
        (sketchEngine?.findLayer(SKETCH_ID) as? LineLayer)?.updateLines(list)
        requestRender()
    }

    /**
     * Starts the preview: the stroke being drawn, or with sample the sample stroke currentLine.
     */
    fun saveSketch(sample: Boolean = false) {
        showSample = sample
        showStroke = !sample
        requestRender()
    }

    /**
     * Ends the preview started by saveSketch.
     */
    fun removeSketch() {
        showSample = false
        showStroke = false
        strokeLine = null
        requestRender()
    }

    /**
     * line is the stroke being drawn, in pixels of the brush view that lies over this one; width
     * and color restyle the sample stroke currentLine.
     */
    fun updateLineStyle(line: Line? = null, width: Float? = null, color: Int? = null) {
        line?.let {
            strokeLine = Line(
                it.color,
                it.pointSize,
                ArrayList(it.pointList.map { p -> PointF(p.x / this.width, p.y / height) })
            )
        }
        width?.let { currentLine?.pointSize = it }
        color?.let { currentLine?.color = it }
        requestRender()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resumeRendering() {
        onResume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pauseRendering() {
        onPause()
    }

    companion object {
        const val SKETCH_ID = "sketch_unique_id"
    }
}

/**
 * Renderer of PointsGLSurfaceView. Its layers are made on the GL thread once the surface exists;
 * until then findLayer returns null.
 */
class SketchEngine(private val view: PointsGLSurfaceView) : GLSurfaceView.Renderer {

    private val layers = CopyOnWriteArrayList<GlFilter>()
    private var strokeLayer: LineLayer? = null
    private var sampleLayer: LineLayer? = null

    @Volatile
    var backgroundBitmap: Bitmap? = null

    @Volatile
    var backgroundDirty = false

    private var backgroundTexture = 0
    private var brushTexture = 0
    private var viewWidth = 0
    private var viewHeight = 0

    private var program = 0
    private var positionHandle = 0
    private var texCoordHandle = 0
    private var textureHandle = 0

    fun findLayer(id: String): GlFilter? = layers.firstOrNull { it.name == id }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        program = ShaderUtils.createProgram(
            """
        attribute vec4 aPosition;
        attribute vec2 aTextureCoord;
        varying vec2 vTextureCoord;
        void main() {
            gl_Position = aPosition;
            vTextureCoord = aTextureCoord;
        }""",
            """
        precision mediump float;
        varying vec2 vTextureCoord;
        uniform sampler2D sTexture;
        void main() {
            gl_FragColor = texture2D(sTexture, vTextureCoord);
        }"""
        )
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord")
        textureHandle = GLES20.glGetUniformLocation(program, "sTexture")

        // A new context has none of the old textures, so everything is uploaded again.
        brushTexture = uploadTexture(BitmapFactory.decodeResource(view.resources, R.drawable.sketch_ic_sketch))
        backgroundTexture = 0
        backgroundDirty = backgroundBitmap != null
        layers.clear()
        layers.add(newLineLayer().apply {
            name = PointsGLSurfaceView.SKETCH_ID
            updateLines(view.lineList)
        })
        strokeLayer = newLineLayer()
        sampleLayer = newLineLayer()
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        layers.forEach {
            it.width = width
            it.height = height
        }
        strokeLayer?.width = width
        strokeLayer?.height = height
    }

    override fun onDrawFrame(gl: GL10?) {
        if (backgroundDirty) {
            backgroundDirty = false
            GLES20.glDeleteTextures(1, intArrayOf(backgroundTexture), 0)
            backgroundTexture = backgroundBitmap?.let { uploadTexture(it) } ?: 0
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, viewWidth, viewHeight)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        if (backgroundTexture != 0) {
            // Bitmap rows start at the top, so the texture is read flipped.
            drawTexture(backgroundTexture, GlFilter.flippedTextureBuffer)
        }
        layers.forEach { drawLayer(it, 0, 0, viewWidth, viewHeight) }

        val stroke = view.strokeLine
        if (view.showStroke && stroke != null) {
            strokeLayer?.let {
                it.updateLines(listOf(stroke))
                drawLayer(it, 0, 0, viewWidth, viewHeight)
            }
        }
        val sample = view.currentLine
        val size = view.surfaceSize
        if (view.showSample && sample != null && size.width > 0 && size.height > 0) {
            sampleLayer?.let {
                it.width = size.width
                it.height = size.height
                it.updateLines(listOf(sample))
                // sketchOffset counts down from the top; GL viewports count up from the bottom.
                drawLayer(
                    it,
                    view.sketchOffset.x,
                    viewHeight - view.sketchOffset.y - size.height,
                    size.width,
                    size.height
                )
            }
        }
    }

    private fun newLineLayer() = LineLayer().apply {
        textureId = brushTexture
        sourceTextureId = brushTexture
        width = viewWidth
        height = viewHeight
    }

    /**
     * The layer's texture has premultiplied colour, so it is blended with ONE.
     */
    private fun drawLayer(layer: GlFilter, x: Int, y: Int, width: Int, height: Int) {
        if (layer.width <= 0 || layer.height <= 0) return
        val texture = layer.renderToTexture()
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(x, y, width, height)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        drawTexture(texture, GlFilter.textureBuffer)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
    }

    private fun drawTexture(texture: Int, texCoords: FloatBuffer) {
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(textureHandle, 0)
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, GlFilter.positionBuffer)
        GLES20.glEnableVertexAttribArray(texCoordHandle)
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoords)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GlFilter.positionBuffer.rewind()
        texCoords.rewind()
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glUseProgram(0)
    }

    private fun uploadTexture(bitmap: Bitmap): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        return textures[0]
    }
}
