/*
 * Refreshes the owner's music list adapter on each emitted string, without using the string
 * itself.
 */
package app.edit.panel

import com.brinelin.vidLight.ui.view.BottomMusicSelectView
import io.reactivex.functions.Consumer

class AdapterRefreshConsumer(private val owner: BottomMusicSelectView) : Consumer<String> {

    override fun accept(path: String) {
        owner.musicAdapter?.notifyDataSetChanged()
    }

}
