/*
 * Draws its input with a wave that sweeps over it. fract(time) sets what fraction of the texture,
 * counted down from y = 1.0, is distorted, and rows outside that band pass through unchanged.
 * setExtraUniforms sends the height it is given and the caller's time.
 */
package app.filter

import android.opengl.GLES20

/**
 * 波动
 */
class WaveFilter : GlFilter() {
    private val vertexShader = """
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = aTextureCoord.xy;
            }
        """

    /**
     * p runs from 0 at y = 1.0 to 1 at the wave edge. Each row shifts left by 0.1 p squared plus a
     * ripple of up to 0.04 p cubed, and a negative x is mirrored. At time 1.5, y 0.75 gives p 0.5
     * and a shift near -0.025. A whole-number time gives linePercent 0, so every row takes the
     * first branch.
     */
    private val fragmentShader = """
            precision highp float;
            
            uniform sampler2D sTexture;
            varying vec2 vTextureCoord;
            uniform float time;
            uniform float height;
            
            void main() {
 
                float linePercent = fract(time);
 
                vec2 point = vTextureCoord;
                if (point.y <= (1.0 - linePercent)) {
                    gl_FragColor = texture2D(sTexture, point);
                } else {
                    float p = (1.0 - point.y) / linePercent;//当前point波动百分比
                    float pixel_p = ((1.0 - point.y) * height);//
                    float offset_x = sin(pixel_p * 3.0 * p) * 0.04 * p * p * p;
                    float x = point.x + offset_x - 0.1 * p * p;
                    if (x < 0.0) {
                        x = -x;
                    }
                    vec2 pt = vec2(x, point.y);
                    gl_FragColor = texture2D(sTexture, pt);
                }
            }
        """

    private var heightLocation = 0
    private var timeLocation = 0
    var time=0f

    init {
        initProgram()
        heightLocation = GLES20.glGetUniformLocation(program, "height")
        timeLocation = GLES20.glGetUniformLocation(program, "time")
    }

    override fun setExtraUniforms(width: Int, height: Int) {
        GLES20.glUniform1f(heightLocation, height.toFloat())
        GLES20.glUniform1f(timeLocation, time)
    }

    override fun getFragmentShader(): String {
        return fragmentShader
    }

    override fun getVertexShader(): String {
        return vertexShader
    }
}
