/*
 * Draws its input with a repeating beat: the fragment shader zooms toward the centre and splits
 * colour while zoomed, then shows the plain frame. The cycle lasts 0.78 units of time in three
 * equal 0.26 steps. First scale1 rises linearly from 1.0 to 1.3, then falls back to 1.0, then
 * stays at 1.0, which takes the else branch and outputs the source pixel. setExtraUniforms copies
 * the caller's time into the time uniform.
 */
package app.filter

import android.opengl.GLES20

/**
 * 跳动缩放
 */
class PulseZoomFilter : GlFilter() {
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
     * Red is sampled at scale1, while green, blue and alpha are sampled at scale2 = max(1, scale1
     * squared times 0.85). The channels therefore separate only when scale1 is above about 1.085.
     * At time 0.26, scale1 = 1.3 and scale2 = 1.69 * 0.85 = 1.4365.
     */
    private val fragmentShader = """
            precision highp float;
            uniform sampler2D sTexture;
            varying vec2 vTextureCoord;
            uniform float time;
            
            void main() {
                vec4 sourceColor = texture2D(sTexture, vTextureCoord);
                float actionDuration = 0.26;
                float maxScale1 = 0.3;
                float scale1 = 1.0;
                float scale2 = 1.0;
                
                float convertTime = mod(time, actionDuration * 3.0);
                
                if (convertTime <= actionDuration) {
                    scale1 = 1.0 + (convertTime / actionDuration) * maxScale1;
                } else if (convertTime <= actionDuration * 2.0) {
                    float t = convertTime - actionDuration;
                    scale1 = 1.0 + (1.0 - t / actionDuration) * maxScale1;
                }
                if (scale1 > 1.0) {
                    scale2 = max(1.0, scale1 * scale1 * 0.85);
                    float x1 = 0.5 + (vTextureCoord.x - 0.5) / scale1;
                    float y1 = 0.5 + (vTextureCoord.y - 0.5) / scale1;
                    float x2 = 0.5 + (vTextureCoord.x - 0.5) / scale2;
                    float y2 = 0.5 + (vTextureCoord.y - 0.5) / scale2;
                    vec4 color1 = texture2D(sTexture, vec2(x1, y1));
                    vec4 color2 = texture2D(sTexture, vec2(x2, y2));
                    gl_FragColor = vec4(color1.r, color2.g, color2.b, color2.a);
                } else {
                    gl_FragColor = sourceColor;
                }
            }
        """

    private var timeLocation = 0
    var time=0f

    init {
        initProgram()
        timeLocation = GLES20.glGetUniformLocation(program, "time")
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
