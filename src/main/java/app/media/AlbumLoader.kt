/*
 * Queries MediaStore for every image and video with a non-zero size, newest taken first, and
 * groups them into albums by bucket display name. loadAlbums walks the cursor once, builds a
 * content URI for each row with toMediaUri and collects VideoMaterialInfo entries per bucket in a
 * HashMap. The map is then turned into AlbumModel items, so album order follows the HashMap and
 * not the date sort. Items inside an album keep the newest-first order.
 */
package app.media

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.brinelin.vidLight.model.AlbumModel
import com.brinelin.vidLight.model.VideoMaterialInfo
import java.util.Locale

object AlbumLoader {

    /**
     * Columns read for each row: toMediaUri needs _ID and MIME_TYPE, and loadAlbums reads the
     * bucket name, display name and duration.
     */
    val projection = arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.BUCKET_ID,
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.DURATION
    )

    /**
     * Fills the two placeholders of the MEDIA_TYPE selection in loadAlbums, image first and video
     * second.
     */
    val mediaTypeArgs = arrayOf(
        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()
    )

    val mediaTypeArgsQ = arrayOf(
        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()
    )

    /**
     * A type found within any listed ImageFormat key counts as an image; otherwise isVideo
     * decides, and any other type falls back to the external files collection. The row id is
     * appended to the chosen collection URI.
     */
    fun toMediaUri(cursor: Cursor): Uri {
        val id =
            cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
        val mimeType =
            (cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)) ?: "")
        // An empty type is contained in every key, so it is not taken for an image.
        val isImage = mimeType.isNotEmpty() && (
            ImageFormat.JPEG.key.contains(mimeType.lowercase(Locale.getDefault()))
                    || ImageFormat.JPG.key.contains(mimeType.lowercase(Locale.getDefault()))
                    || ImageFormat.PNG.key.contains(mimeType.lowercase(Locale.getDefault()))
                    || ImageFormat.BMP.key.contains(mimeType.lowercase(Locale.getDefault()))
                    || ImageFormat.GIF.key.contains(mimeType.lowercase(Locale.getDefault()))
                    || ImageFormat.WEBP.key.contains(mimeType.lowercase(Locale.getDefault())))
        return ContentUris.withAppendedId(
            when {
                isImage -> {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }

                mimeType.isVideo() -> {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }

                else -> {
                    MediaStore.Files.getContentUri("external")
                }
            }, id
        )
    }

    fun loadAlbums(context: Context): List<AlbumModel> {
        val albums = mutableListOf<AlbumModel>()
        val projection: Array<String>
        val selectionArgs: Array<String>
        // Both branches choose the same projection and the same argument values, so the API level
        // does not change the query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            projection = this.projection
            selectionArgs = mediaTypeArgs
        } else {
            projection = this.projection
            selectionArgs = mediaTypeArgsQ
        }
        val collection = MediaStore.Files.getContentUri("external")
        val albumMap = HashMap<String, ArrayList<VideoMaterialInfo>>()
        // query may return null, and then the block is skipped; use closes the cursor when the
        // block ends or throws.
        context.contentResolver
            .query(
                collection,
                projection,
                "(${MediaStore.Files.FileColumns.MEDIA_TYPE}=? OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=?) AND ${MediaStore.MediaColumns.SIZE}>0",
                selectionArgs,
                "${MediaStore.MediaColumns.DATE_TAKEN} DESC"
            )
            ?.use {
                // Indexes are looked up once before the loop; getColumnIndexOrThrow fails the
                // whole load if a column is missing from the result.
                val bucketNameIndex =
                    it.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                val displayNameIndex =
                    it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                while (it.moveToNext()) {
                    val bucketName = it.getString(bucketNameIndex)
                    val uri = toMediaUri(it)
                    val displayName = it.getString(displayNameIndex)
                    // Duration is read as a long and narrowed with toInt, so values beyond the Int
                    // range wrap.
                    val duration =
                        it.getLong(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION))
                            .toInt()
                    val mimeType =
                        it.getString(it.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)) ?: ""
                    val isVideo = mimeType.isVideo()
                    // The first row of a bucket creates its list and later rows append to it, so
                    // each bucket name keys exactly one list.
                    if (albumMap.containsKey(bucketName)) {
                        albumMap[bucketName]?.add(
                            VideoMaterialInfo(isVideo, uri, duration)
                        )
                    } else {
                        albumMap[bucketName] = arrayListOf(
                            VideoMaterialInfo(isVideo, uri, duration)
                        )
                    }
                }

            }
        // Each bucket becomes one AlbumModel; a null cursor or an empty result gives an empty
        // list.
        albumMap.entries.forEach {
            albums.add(AlbumModel(it.key, it.value))
        }
        return albums
    }
}
