/*
 * Rx completion action that moves from the inspiration screen to video selection.
 */
package app.callbacks

import com.brinelin.vidLight.ui.activity.InspirationActivity
import com.brinelin.vidLight.ui.activity.SelectVideoActivity
import io.reactivex.functions.Action

/** Opens SelectVideoActivity when the action runs */
class InspirationLoadRunnable(private val activity:InspirationActivity):Action{
    override fun run(){
        // The inspiration activity is used as the context for the start call and is not finished
        // here.
        SelectVideoActivity.start(activity)
    }
}
