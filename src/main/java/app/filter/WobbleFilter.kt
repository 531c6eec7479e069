/*
 * Renders a pulsing bulge. Pixels outside a central disc are sampled from points pulled toward the
 * center, and red takes a weaker pull than green, blue and alpha, which splits the colors toward
 * the edges. time drives a triangle wave, so the effect grows and then shrinks over every two
 * units of time. The shaders are supplied through the getters, and setExtraUniforms uploads time,
 * width and height, because the shader measures distances in pixels.
 */
package app.filter

import android.opengl.GLES20

class WobbleFilter : GlFilter() {

    var vertexShaderSource: String = """
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = aTextureCoord.xy;
            }
        """


    /**
     * Worked case for 1000x1000: the untouched disc has a radius of 200 px and the corner is about
     * 707 px from the center. The pull is d = p1²·offset, where p1 runs from 0 to 1 between those
     * two distances, so at t = 1 a corner pixel samples 150 px nearer the center. Time 2.3 gives t
     * 0.3, and time 3.3 gives t 0.7, because odd whole parts reverse the ramp.
     */
    var fragmentShaderSource: String = """
            precision highp float;
            uniform sampler2D sTexture;
            varying vec2 vTextureCoord;
            
            uniform float width;
            uniform float height;
            uniform float time;

            vec2 wobbleSamplerPoint(float offset, vec2 textureSize, vec2 textureCoordinate) {
                vec2 point = vec2(textureCoordinate.x * textureSize.x, textureCoordinate.y * textureSize.y);
                vec2 centerPoint = vec2(textureSize.x * 0.5, textureSize.y * 0.5);
                float centerP = 0.2;
                float min_dis = min(textureSize.x, textureSize.y) * centerP;
                float max_dis = distance(vec2(0.0), centerPoint);
            
                float dis = distance(point, centerPoint);
                if (dis <= min_dis) {
                    return textureCoordinate;
                }
                float p1 = (dis - min_dis) / (max_dis - min_dis);
                float p2 = p1 * p1;
                float d = p2 * offset;
                float x = (dis - d) / dis * (point.x - centerPoint.x);
                float y = (dis - d) / dis * (point.y - centerPoint.y);
                vec2 pt = vec2(centerPoint.x + x, centerPoint.y + y);
                pt.x /= textureSize.x;
                pt.y /= textureSize.y;
                return pt;
            }
            
            
            void main() {
                vec4 textureColor = texture2D(sTexture, vTextureCoord);
                vec2 textureSize = vec2(width, height);
                float offset = 0.15 * min(textureSize.x, textureSize.y);
                float n = floor(time);
                float t = time - n;
                if (mod(n, 2.0) != 0.0) {
                    t = 1.0 - t;
                }
                offset *= t;
                
                vec2 pt1 = wobbleSamplerPoint(offset, textureSize, vTextureCoord);
                vec4 color1 = texture2D(sTexture, pt1);
                
                vec2 pt2 = wobbleSamplerPoint(offset * 0.8 * t, textureSize, vTextureCoord);
                vec4 color2 = texture2D(sTexture, pt2);

                gl_FragColor = vec4(color2.r, color1.g , color1.b, color1.a);
            }
        """

    var timeHandle = 0
    var widthHandle = 0
    var heightHandle = 0

    /**
     * These lookups need the program built by initProgram, so they come after it. The names match
     * the shader's lower-case time, width and height uniforms.
     */
    init {
        initProgram()
        timeHandle = GLES20.glGetUniformLocation(program, "time")
        widthHandle = GLES20.glGetUniformLocation(program, "width")
        heightHandle = GLES20.glGetUniformLocation(program, "height")
    }

    var time = 0.0f

    /**
     * The sizes go in as pixel floats. The shader scales its 0.2 disc fraction and 0.15 offset
     * fraction against min(width, height).
     */
    override fun setExtraUniforms(width: Int, height: Int) {
        GLES20.glUniform1f(timeHandle, time)
        GLES20.glUniform1f(widthHandle, width.toFloat())
        GLES20.glUniform1f(heightHandle, height.toFloat())
    }

    override fun getVertexShader(): String {
        return vertexShaderSource
    }

    override fun getFragmentShader(): String {
        return fragmentShaderSource
    }


}
