/*
 * Paints the text of the tv_pro view inside the host view with a two-colour linear gradient, then
 * redraws it.
 */
package app.media

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.View
import android.widget.TextView
import com.brinelin.vidLight.R

class GradientTextRunnable(private val hostView: View) : Runnable {
    override fun run() {
        val colors = intArrayOf(Color.parseColor("#fc67ee"), Color.parseColor("#ff1aa0"))
        // The gradient spans from the top-left corner to the view's current width and height, so
        // this needs to run after layout, when those sizes are known.
        val textShader: Shader = LinearGradient(
            0f, 0f, hostView.findViewById<TextView>(R.id.tv_pro)
                .width.toFloat(), hostView.findViewById<TextView>(R.id.tv_pro)
                .height.toFloat(), colors, null, Shader.TileMode.CLAMP
        )
        hostView.findViewById<TextView>(R.id.tv_pro).paint.shader = textShader
        hostView.findViewById<TextView>(R.id.tv_pro).invalidate()
    }
}
