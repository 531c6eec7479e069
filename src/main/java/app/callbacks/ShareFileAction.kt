/*
 * Action that opens the share screen for a finished file. It chooses which of two candidate paths
 * to hand over.
 */
package app.callbacks

import com.brinelin.vidLight.ui.activity.MainActivity
import com.brinelin.vidLight.ui.activity.ShareActivity
import io.reactivex.functions.Action
import java.io.File

class ShareFileAction(
    private val activity: MainActivity,
    private val paths: Pair<String, String>
) : Action {
    override fun run() {
        // 第一个路径指向可读文件时使用它，否则使用第二个路径
        val finalPath = if (paths.first != null) {
            val finalFile = File(paths.first!!)
            if (finalFile.exists() && finalFile.canRead() && !finalFile.isDirectory) {
                paths.first
            } else {
                // The fallback path is passed on as it is, with no check that it exists or can be
                // read.
                paths.second
            }
        } else {
            paths.second
        }
        ShareActivity.start(activity, false, finalPath)
    }
}
