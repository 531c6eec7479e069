package app.media

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

object ShareHelper {
    /**
     * Sends the video file with text to the app packageName, or through the system chooser when
     * packageName is "more". The file goes out as a content uri of the app's FileProvider
     * ("<app package>.fileprovider"). A missing target app is logged under tag.
     */
    fun shareFile(activity: Activity, text: String, file: File, packageName: String, tag: String) {
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "video/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            if (packageName == "more") {
                activity.startActivity(Intent.createChooser(intent, null))
            } else {
                intent.setPackage(packageName)
                activity.startActivity(intent)
            }
        } catch (e: ActivityNotFoundException) {
            Log.e(tag, "shareFile: no app for $packageName", e)
        }
    }
}
