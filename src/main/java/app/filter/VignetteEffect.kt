package app.filter

import android.opengl.GLES20

/**
 * 暗角: darkens the frame towards its corners. The dark ring breathes with timeValue: its inner
 * radius swings between 0.25 and 0.55 (fractions of the half diagonal) once every 1.2 seconds.
 */
class VignetteEffect : GlFilter() {
    private val vertexShader = """
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = aTextureCoord.xy;
            }
        """

    private val fragmentShader = """
            precision highp float;
            uniform sampler2D sTexture;
            varying vec2 vTextureCoord;
            uniform float time;

            void main() {
                vec4 color = texture2D(sTexture, vTextureCoord);
                float phase = 0.5 + 0.5 * sin(time * 6.2831853 / 1.2);
                float inner = 0.25 + 0.3 * phase;
                float d = distance(vTextureCoord, vec2(0.5, 0.5)) / 0.7071;
                float shade = 1.0 - smoothstep(inner, inner + 0.45, d);
                gl_FragColor = vec4(color.rgb * shade, color.a);
            }
        """

    private var timeLocation = 0

    /**
     * Seconds; FilterGroup sets it from the playback time before each draw.
     */
    var timeValue = 0f

    init {
        initProgram()
        timeLocation = GLES20.glGetUniformLocation(program, "time")
    }

    override fun setExtraUniforms(width: Int, height: Int) {
        GLES20.glUniform1f(timeLocation, timeValue)
    }

    override fun getFragmentShader(): String {
        return fragmentShader
    }

    override fun getVertexShader(): String {
        return vertexShader
    }
}
