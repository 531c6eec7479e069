/*
 * Stateless helpers for the UI and media code; the extension functions at the end only forward to
 * AppUtils or the view, and helpers without a context argument use the application context.
 */
package app.media

import android.content.Context
import android.content.res.Resources
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import com.brinelin.vidLight.common.FxApplication
import java.util.Locale

object AppUtils {

    /**
     * The application context, whatever object asks for it.
     */
    fun getContext(any: Any?): Context = FxApplication.appContext

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showToast(context: Context, @StringRes resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }

    /**
     * Milliseconds as "mm:ss"; 65000 gives "01:05", an hour or more keeps counting minutes.
     */
    fun formatDuration(ms: Int): String {
        val seconds = ms / 1000
        // Integer division drops leftover milliseconds, so 59999 gives "00:59".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    fun getColorCompat(resources: Resources, @ColorRes id: Int): Int {
        return ResourcesCompat.getColor(resources, id, null)
    }

    fun dp2px(dp: Int, context: Context): Float {
        // A float pixel count: 16 dp at density 2.75 gives 44.0.
        return dp * context.resources.displayMetrics.density
    }

    /**
     * A video is valid when its metadata can be read and gives a positive duration.
     */
    fun isVideoValid(uri: Uri): Boolean {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(getContext(this), uri)
            // A missing or non-numeric duration counts as 0, so the video is invalid instead of
            // throwing.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            duration > 0
        } catch (e: Exception) {
            false
        } finally {
            // The finally block frees the retriever whether reading succeeded or threw.
            retriever.release()
        }
    }
}

fun Resources.getColorCompat(@ColorRes id: Int): Int = AppUtils.getColorCompat(this, id)

fun Int.toDurationText(): String = AppUtils.formatDuration(this)

fun View.contextOf(): Context = context
