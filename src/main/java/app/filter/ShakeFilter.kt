/*
 * Flashes a square with red and blue channels offset at a pseudo-random spot, repeating every 0.4
 * s of timeValue, rendered through GlFilter.
 */
package app.filter

import android.opengl.GLES20

class ShakeFilter : GlFilter() {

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
     * r uses the same rand(progress) as centerX, so r = centerX/2 and the box spans x from
     * centerX/2 to 1.5·centerX; time 0.2 gives progress 0.5, so inside it red samples +0.05 and
     * blue −0.05 on both axes.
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
                vec2 position = vTextureCoord;
                float duration = 0.4;
                float offset = 0.1;
                float progress = mod(time, duration) / duration;// 0~1
                vec2 offsetCoords = vec2(offset, offset) * progress;
                float centerX = abs(rand(progress) * 2.0 - 1.0);
                float centerY = abs(rand(1.0 - progress) * 2.0 - 1.0);
                float r = abs(rand(progress) * 2.0 - 1.0) / 2.0;
                
                float x1 = centerX - r;
                float x2 = centerX + r;
                float y1 = centerY - r;
                float y2 = centerY + r;
                vec4 shakeColor = texture2D(sTexture, position);
                if (position.x<x2 && position.x>x1 && position.y<y2 && position.y>y1){
                    vec4 colorR = texture2D(sTexture, position+offsetCoords);
                    vec4 colorB = texture2D(sTexture, position-offsetCoords);
                    vec4 color = texture2D(sTexture, position);
                    shakeColor = vec4(colorR.r, color.g, colorB.b, color.a);
                }
                gl_FragColor = shakeColor;
            }
        """

    /**
     * Seconds, set before each draw; only progress within the 0.4 s cycle matters, so 0.6 behaves
     * like 0.2.
     */
    var timeValue = 0f
    private var timeLocation: Int = 0

    /**
     * Runs after the shader fields above are initialized, which initProgram needs.
     */
    init {
        initProgram()
        timeLocation = GLES20.glGetUniformLocation(program,"time")//时间
    }


    /**
     * Called by GlFilter.draw while the program is active.
     */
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
