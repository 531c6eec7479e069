/*
 * Finds the render layer for this track's sticker and, if it is a line layer, asks the main
 * activity to re-fit that sticker's bounds. Only the sticker track, the activity and the position
 * are used when it runs. The work is posted through runOnUiThread, so lookup and adjustment happen
 * on the UI thread wherever run() is called.
 */
package app.callbacks

import app.edit.panel.StickerTrack
import app.edit.panel.TimelineStickerView
import app.render.model.LineRenderModel
import com.brinelin.vidLight.ui.activity.MainActivity

/** Adjusts the sticker bounds of the render model matching the track, on the UI thread */
class ClipUpdateRunnable(
    private val sourceItem: StickerTrack,
    private val sourceListener: TimelineStickerView,
    private val activity: MainActivity,
    progress: Float,
    private val position: Int,
    items: ArrayList<*>
):Runnable{
    override fun run() {
        activity.runOnUiThread {
            // The lookup uses the track's sticker id. A null result skips everything, as does any
            // layer that is not a LineRenderModel.
            val model=activity.videoRender.findLayer(sourceItem.stickerId)
            model?.run {
                if(model is LineRenderModel){
                    activity.adjustStickerBounds(model,position)
                }
            }
        }
    }
}
