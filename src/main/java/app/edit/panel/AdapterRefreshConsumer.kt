package app.edit.panel

import io.reactivex.functions.Consumer

class AdapterRefreshConsumer(private val owner: MusicListHelper) : Consumer<String> {

    /**
     * The emitted path is ignored, and any emission redraws the whole list.
     */
    override fun accept(path: String) {
        owner.view.musicAdapter?.notifyDataSetChanged()
    }

}
