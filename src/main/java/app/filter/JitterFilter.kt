/*
 * Applies a horizontal glitch with red and blue fringes that pulses with timeValue, rendered
 * through GlFilter. Construction compiles the shaders and looks up the time uniform, and
 * setExtraUniforms pushes timeValue on each draw.
 */
package app.filter

import android.opengl.GLES20

class JitterFilter : GlFilter() {
    private var timeLocation: Int  = 0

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
     * amplitude is the positive half of a sine over a 0.6 s cycle; at time 0.15 it is 1, rows
     * whose pseudo-random jitter lies within ±0.06 shift by jitter, others by jitter·0.006, and
     * red and blue sample 0.01 and −0.025 away; from 0.3 to 0.6 s amplitude is 0 and the image
     * passes through unchanged.
     */
    private var fragmentShader = """
            precision highp float;

            uniform sampler2D sTexture;
            varying vec2 vTextureCoord;
            uniform float time;
            
            highp float rand(float n) {
                return fract(sin(n) * 43758.5453123);
            }
            
            void main() {
                const float PI = 3.1415926;
                float maxJitter = 0.06;
                float duration = 0.3;
                float colorROffset = 0.01;
                float colorBOffset = -0.025;
                
                float currentTime = mod(time, duration * 2.0);
                float amplitude = max(sin(currentTime * (PI / duration)), 0.0);
                
                float jitter = rand(vTextureCoord.y) * 2.0 - 1.0;// -1~1
                bool needOffset = abs(jitter) < maxJitter * amplitude; 
                float textureX = vTextureCoord.x + (needOffset ? jitter : (jitter * amplitude *0.006));
                vec2 textureCoords = vec2(textureX, vTextureCoord.y);
                vec4 mask =texture2D(sTexture, textureCoords);
                vec4 maskR =texture2D(sTexture, textureCoords + vec2(colorROffset * amplitude, 0.0));
                vec4 maskB =texture2D(sTexture, textureCoords + vec2(colorBOffset * amplitude, 0.0));
                gl_FragColor = vec4(maskR.r, mask.g, maskB.b, mask.a);
            }
        """

    /**
     * Seconds, set by the caller before each draw.
     */
    public var timeValue = 0f
    /**
     * The shader fields are declared above this block, so initProgram sees them initialized.
     */
    init {
        initProgram()
        timeLocation = GLES20.glGetUniformLocation(program,"time")//时间
    }

    override fun setExtraUniforms(width: Int, height: Int) {
        // 认为外部传入的时间值一直是以秒为单位递增，无需关注范围限制
        GLES20.glUniform1f(timeLocation, timeValue)
    }

    override fun getVertexShader(): String {
        return vertexShader
    }

    override fun getFragmentShader(): String {
        return fragmentShader
    }
}
