/*
 * Listens to a recording task on a chosen path. When the task is prepared, it closes the album
 * dialog and opens the main screen with that path. On error, it closes the dialog, deletes the
 * file and logs the message. Progress is only logged.
 */
package app.callbacks

import android.util.Log
import app.encoder.RecordingListener
import com.blankj.utilcode.util.FileUtils
import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.activity.SelectVideoActivity

/** Callback for video task completion/failure */
class VideoTaskListener(
    private val activity:SelectVideoActivity,
    private val path:String
):RecordingListener{
    /**
     * The selection activity is not finished here.
     */
    override fun onPrepared(){
        val dialog=activity.albumDialog
        dialog?.dismiss()
        MainActivity.start(activity,path)
    }

    override fun onError(e:Exception){
        val dialog=activity.albumDialog
        dialog?.dismiss()
        // The output file is deleted so a failed result is not left on disk.
        FileUtils.delete(path)
        Log.e(activity.tag,"onFailed: "+e.message)
    }

    override fun onProgress(f:Float){
        Log.d(activity.tag,"onProgress: $f")
    }
}
