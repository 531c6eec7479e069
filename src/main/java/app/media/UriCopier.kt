package app.media

import android.net.Uri
import com.blankj.utilcode.util.FileIOUtils

object UriCopier {
    /**
     * Copies what the uri points at into the file at path (its folders are created). Returns path,
     * or null when the uri cannot be opened or the copy fails.
     */
    fun copyToFile(uri: Uri, path: String): String? {
        return try {
            val input = AppUtils.getContext(this).contentResolver.openInputStream(uri) ?: return null
            if (FileIOUtils.writeFileFromIS(path, input)) path else null
        } catch (e: Exception) {
            null
        }
    }
}
