/*
 * Slices the image into random horizontal bands and shifts them sideways, optionally splitting red
 * from the other channels. It has no time input. Instead, setExtraUniforms generates fresh bands
 * and a fresh mixColor flag on every draw, so the effect changes each frame.
 */
package app.filter

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random

class RiverFilter : GlFilter() {
    private var vertexShader = """
            attribute vec4 aPosition;
            attribute vec4 aTextureCoord;
            varying vec2 vTextureCoord;
            void main() {
                gl_Position = aPosition;
                vTextureCoord = aTextureCoord.xy;
            }
        """

    // 分层随机偏移效果
    private var fragmentShader = """
            precision highp float;
            uniform sampler2D sTexture;
            varying vec2 vTextureCoord;
            uniform bool mixColor;
            uniform int count;
            uniform float locationsArr[20];
            uniform float offsetsArr[20];

            void main() {
                vec2 position = vTextureCoord;
                for (int i = 0; i < count; i++) {
                    float f1 = locationsArr[i];
                    float f2 = offsetsArr[i];
                    if (position.y <= f1) {
                        position.x += f2;
                    }
                }
                position.x = max(0.0, position.x);
                position.x = min(1.0, position.x);
                vec4 color = texture2D(sTexture, position);
                if (mixColor) {
                    position.x += 0.01;
                    vec4 base2 = texture2D(sTexture, position);
                    color = vec4(color.r, base2.g, base2.b, base2.a);
                }
                gl_FragColor = color;
            }
        """


    private var mixColorLocation: Int = 0
    private var locationsLocation: Int  = 0
    private var offsetsLocation: Int = 0
    private var countLocation: Int  = 0

    init {
        initProgram()
        mixColorLocation = GLES20.glGetUniformLocation(program,"mixColor")
        locationsLocation = GLES20.glGetUniformLocation(program,"locationsArr")
        offsetsLocation = GLES20.glGetUniformLocation(program,"offsetsArr")
        countLocation = GLES20.glGetUniformLocation(program,"count")

    }

    /**
     * Offsets are cumulative: with locations 0.3, 0.7, 1.05 and offsets 0.01, −0.004, 0.006, a
     * pixel at y 0.2 shifts 0.012, at 0.5 shifts 0.002 and at 0.9 shifts 0.006, because the shader
     * adds every offset whose location is at or above y.
     */
    override fun setExtraUniforms(width: Int, height: Int) {
        val locations = ArrayList<Float>()
        val offsets = ArrayList<Float>()
        //初始化坐标和偏移量
        var location = 0f
        // Each step adds 0.05 to 0.5, so the loop yields at least two bands and its last location
        // is at least 1, covering every row.
        while (location < 1f) {
            location += Random.nextInt(10) / 20f + 0.05f
            // Magnitude 0 to 0.018 in steps of 0.002, with a random sign.
            var offset = Random.nextInt(10) / 10f * 0.02f
            if (Random.nextBoolean()) {
                offset = -offset
            }
            locations.add(location)
            offsets.add(offset)
        }
        // 0 or 1; when 1, the shader takes green, blue and alpha from 0.01 further right.
        GLES20.glUniform1i(mixColorLocation, Random.nextInt(2))
        // 转为native顺序的FloatBuffer
        val locationArray = locations.toFloatArray()
        // glUniform1fv reads from a direct buffer in native byte order; position(0) undoes the
        // advance made by put.
        val locationBytes = ByteBuffer.allocateDirect(locationArray.size * 4)
        locationBytes.order(ByteOrder.nativeOrder())
        val locationBuffer = locationBytes.asFloatBuffer()
        locationBuffer.put(locationArray)
        locationBuffer.position(0)
        val offsetArray = offsets.toFloatArray()
        val offsetBytes = ByteBuffer.allocateDirect(offsetArray.size * 4)
        offsetBytes.order(ByteOrder.nativeOrder())
        val offsetBuffer = offsetBytes.asFloatBuffer()
        offsetBuffer.put(offsetArray)
        offsetBuffer.position(0)
        //设置坐标和偏移量
        GLES20.glUniform1fv(locationsLocation, locations.size, locationBuffer)
        GLES20.glUniform1fv(offsetsLocation, offsets.size, offsetBuffer)
        //设置坐标个数（也就是偏移量的个数）
        GLES20.glUniform1i(countLocation, locations.size)
    }

    override fun getVertexShader(): String {
        return vertexShader
    }

    override fun getFragmentShader(): String {
        return fragmentShader
    }
}
