/*
 * Hides the music cutout panel on any click, whichever view was clicked.
 */
package app.edit.panel

import android.view.View
import com.brinelin.vidLight.ui.view.BottomMusicCutoutView

class MusicCutoutClickListener(
    private val cutoutView: BottomMusicCutoutView,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        cutoutView.hide()
    }

}
