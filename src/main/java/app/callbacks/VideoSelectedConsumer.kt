/*
 * After a material is chosen, passes its path to the activity's transcode dialog.
 */
package app.callbacks

import com.brinelin.vidLight.ui.activity.SelectVideoActivity
import io.reactivex.functions.Consumer

/** Starts transcode after material selection */
class VideoSelectedConsumer(private val activity:SelectVideoActivity):Consumer<String>{
    override fun accept(path:String){
        // Called on whatever thread the upstream delivers on.
        SelectVideoActivity.showTranscodeDialog(activity,path)
    }
}
