/*
 * Brightens every frame by a ramp that repeats every 0.7 units of time. The fragment shader adds
 * delta = mod(Time, 0.7)/0.7 to red, green and blue, so time 0.35 adds 0.5. The shaders are
 * supplied through the getters, and setExtraUniforms uploads time.
 */
package app.filter

import android.opengl.GLES20

class TimeFadeFilter : GlFilter() {

    var vertexShaderSource = """
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = aTextureCoord.xy;
            }
        """

    var fragmentShaderSource = """
            precision highp float;
            uniform sampler2D sTexture;
            varying vec2 vTextureCoord;
            uniform float Time;

            void main() {
                vec4 color = texture2D(sTexture, vTextureCoord);
                float duration = 0.7;
                float delta = mod(Time, duration) / duration;
                gl_FragColor = vec4(color.r + delta, color.g + delta, color.b + delta, color.a);
            }
        """

    var timeHandle = 0

    /**
     * initProgram must run first, because the Time lookup needs program. The shader-source
     * properties are declared above this block, so they are already set if initProgram asks the
     * getters for them.
     */
    init {
        initProgram()
        timeHandle = GLES20.glGetUniformLocation(program, "Time")
    }

    var time = 0.0f

    override fun setExtraUniforms(width: Int, height: Int) {
        GLES20.glUniform1f(timeHandle, time)
    }

    override fun getVertexShader(): String {
        return vertexShaderSource
    }

    override fun getFragmentShader(): String {
        return fragmentShaderSource
    }


}
