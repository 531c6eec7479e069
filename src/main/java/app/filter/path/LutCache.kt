/*
 * Loads lut/<name>.png from the app assets, decodes it once and keeps the Bitmap in a shared map
 * keyed by filter name, so later calls for that name return the cached Bitmap.
 */
package app.filter.path

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.brinelin.vidLight.common.FxApplication
import java.util.concurrent.ConcurrentHashMap

class LutCache {
    companion object {
        val cache = ConcurrentHashMap<String, Bitmap>()
        @JvmStatic
        fun loadLut(filterName: String): Bitmap? {
            return try {
                if (cache.containsKey(filterName)) {
                    cache[filterName]
                } else {
                    val inputStream = FxApplication.appContext.assets.open("lut/$filterName.png")
                    val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                    cache[filterName] = bitmap
                    bitmap
                }
            } catch (ignored: Exception) {
                // Any failure, such as a missing asset, gives null and leaves nothing cached.
                null
            }
        }
    }
}
