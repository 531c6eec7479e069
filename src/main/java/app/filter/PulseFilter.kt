/*
 * Darkens the image by a sawtooth over timeValue, rendered through GlFilter; the caller updates
 * timeValue before each draw.
 */
package app.filter

import android.opengl.GLES20

class PulseFilter : GlFilter() {

    private var timeLocation: Int = 0

    private var vertexShader = """
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = aTextureCoord.xy;
            }
        """
    /**
     * delta falls from 0 toward −1 every 0.7 s: Time 0.35 gives −0.5, so red 0.8 becomes 0.3;
     * values below 0 clamp to 0 in the RGBA8 target, and brightness snaps back at each new cycle.
     */
    private var fragmentShader = """
            precision highp float;
            uniform sampler2D sTexture;
            varying vec2 vTextureCoord;
            uniform float Time;

            void main() {
                vec4 color = texture2D(sTexture, vTextureCoord);
                float duration = 0.7;
                float delta = - mod(Time, duration) / duration;
                gl_FragColor = vec4(color.r + delta, color.g + delta, color.b + delta, color.a);
            }
        """

    init {
        initProgram()
        timeLocation = GLES20.glGetUniformLocation(program,"Time")//时间
    }

    override fun setExtraUniforms(width: Int, height: Int) {
        // 认为外部传入的时间值一直是以秒为单位递增，无需关注范围限制
        GLES20.glUniform1f(timeLocation, timeValue)
    }

    /**
     * Read only in setExtraUniforms.
     */
    public var timeValue = 0f

    override fun getVertexShader(): String {
        return vertexShader
    }

    override fun getFragmentShader(): String {
        return fragmentShader
    }
}
