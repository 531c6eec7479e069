/*
 * Hides the music selection panel on any click, whichever view was clicked.
 */
package app.edit.panel

import android.view.View
import com.brinelin.vidLight.ui.view.BottomMusicSelectView

class MusicSelectClickListener(private val selectView: BottomMusicSelectView) : View.OnClickListener {

    override fun onClick(view: View?) {
        selectView.hide()
    }

}
