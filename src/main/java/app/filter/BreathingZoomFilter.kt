/*
 * Draws its input with a zoom that pulses about the centre. The fragment shader divides each
 * texture coordinate's distance from the centre by a scale that swings from 1.0 to 1.5 and back
 * once every 1.5 units of time. The caller sets time, and setExtraUniforms copies it into the Time
 * uniform.
 */
package app.filter

import android.opengl.GLES20

/**
 * 呼吸缩放
 */
class BreathingZoomFilter : GlFilter() {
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
     * Example: Time 0.75 gives current 0.75 and sin(PI/2) = 1, so scale is 1.5, and an edge
     * coordinate x = 1.0 samples 0.5 + 0.5 / 1.5 = 0.833.
     */
    private val fragmentShader = """
            precision highp float;
            uniform sampler2D sTexture;
            varying vec2 vTextureCoord;
            
            uniform float Time;
            
            void main() {
                vec4 color = texture2D(sTexture, vTextureCoord);
                float PI = 3.1415926;
                float during = 1.5;
                float current = mod(Time, during);
                float scale = 1.0 + abs(sin(current * (PI / during))) * 0.5;
                float scaleX = 0.5 + (vTextureCoord.x - 0.5) / scale;
                float scaleY = 0.5 + (vTextureCoord.y - 0.5) / scale;
                vec2 coord = vec2(scaleX, scaleY);
                gl_FragColor = texture2D(sTexture, coord);
            }
        """
    private var timeLocation = 0

    var time=0f

    init {
        initProgram()
        timeLocation = GLES20.glGetUniformLocation(program, "Time")
    }

    override fun setExtraUniforms(width: Int, height: Int) {
        GLES20.glUniform1f(timeLocation, time)
    }

    override fun getFragmentShader(): String {
        return fragmentShader
    }

    override fun getVertexShader(): String {
        return vertexShader
    }
}
