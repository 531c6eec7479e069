package app.edit.panel

import android.view.View
import com.brinelin.vidLight.ui.view.BottomMusicSelectView

class MusicSelectClickListener(private val view: BottomMusicSelectView) : View.OnClickListener {

    override fun onClick(p0: View?) {
        // Closes the music selection panel and does nothing else.
        view.hide()
    }

}
