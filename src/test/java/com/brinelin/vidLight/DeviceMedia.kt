package com.brinelin.vidLight

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import android.provider.MediaStore.MediaColumns
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Stand-in for the device's media store: the rows the tests insert, each file opened from its _data path. */
class MediaStoreStandIn : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += ContentValues(values).apply { put(MediaColumns._ID, rows.size + 1L) }
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection!!).apply { rows.forEach { row -> addRow(projection.map { row.get(it) }) } }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        openGate?.await(20, TimeUnit.SECONDS)
        return ParcelFileDescriptor.open(File(rows[ContentUris.parseId(uri).toInt() - 1].getAsString(MediaColumns.DATA)),
            ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        /** While set, files open only once it is counted down (a player's loading held back). */
        @Volatile
        var openGate: CountDownLatch? = null
    }
}

/** Puts a 6 s video (album "Camera") and a photo, by default a 40x30 one (album "Screenshots"), on the device; the uris are the ones the picker builds. */
class DeviceMedia(private val context: Context, val imageFile: File = File("src/test/resources/media/photo.png")) {
    val videoFile = File("src/test/resources/media/clip6s.mp4")
    val videoUri: Uri
    val imageUri: Uri

    init {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        videoUri = add(videoFile, "Camera", "video/mp4", FileColumns.MEDIA_TYPE_VIDEO, 6000, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        imageUri = add(imageFile, "Screenshots", "image/png", FileColumns.MEDIA_TYPE_IMAGE, 0, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // What the device's retriever reads from the video: 64x112, 6 s, and one frame per trim-bar slot (6000 / 7 ms apart).
        val source = DataSource.toDataSource(context, videoUri)
        mapOf(9 to "6000", 18 to "64", 19 to "112", 24 to "0").forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(source, k, v) }
        for (i in 0..6) ShadowMediaMetadataRetriever.addFrame(source, 6000L / 7 * i * 1000, Bitmap.createBitmap(64, 112, Bitmap.Config.ARGB_8888))
    }

    private fun add(file: File, album: String, mime: String, type: Int, duration: Int, collection: Uri): Uri {
        val values = ContentValues().apply {
            put(MediaColumns.DATA, file.absolutePath); put(MediaColumns.DISPLAY_NAME, file.name)
            put(MediaColumns.BUCKET_DISPLAY_NAME, album); put(MediaColumns.BUCKET_ID, album.hashCode())
            put(MediaColumns.MIME_TYPE, mime); put(FileColumns.MEDIA_TYPE, type)
            put(MediaColumns.SIZE, file.length()); put(MediaColumns.DURATION, duration)
        }
        val row = context.contentResolver.insert(MediaStore.Files.getContentUri("external"), values)!!
        return ContentUris.withAppendedId(collection, ContentUris.parseId(row))
    }
}
