/*
 * Copies the video at videoPath into the device's shared video collection under DCIM and reports
 * the outcome as a single Boolean. It builds MediaStore metadata from a timestamped file name, the
 * MP4 MIME type and the player's duration. It inserts a row through the content resolver, streams
 * the file into the returned URI, and emits true only if that copy ran to the end.
 * ShareActivity.saveVideo runs it on the io scheduler and turns the result into a toast.
 */
package com.brinelin.vidLight.ui.activity

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import app.media.AppUtils
import app.media.UriCopier
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.FileInputStream
import kotlinx.android.synthetic.main.activity_share.*

class SaveVideoOnSubscribe(
    private val videoPath: String,
    private val activity: ShareActivity
) : ObservableOnSubscribe<Boolean> {

    @Throws(Exception::class)
    override fun subscribe(it: ObservableEmitter<Boolean>) {
        val fileName =
            "vidLight_" + System.currentTimeMillis() + ".mp4"
        var isSuccess = false
        // Falls back to 0 when the player view has no player.
        val duration = activity.player_view.player?.duration ?: 0L

        val values = ContentValues()
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        values.put(MediaStore.Video.Media.DURATION, duration)
        // From Android Q the row gets a path relative to shared storage; older versions need the
        // absolute DATA path built from the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
        } else {
            val externalStorage = Environment.getExternalStorageDirectory()
            values.put(
                MediaStore.Video.Media.DATA,
                externalStorage.path + "/" + Environment.DIRECTORY_DCIM + "/" + fileName
            )
        }
        try {
            val contentResolver = AppUtils.getContext(UriCopier).contentResolver
            val uriTarget = contentResolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                values
            )
            // A null URI from insert, or a null stream, skips the copy and leaves isSuccess false.
            uriTarget?.let {
                contentResolver.openOutputStream(it)?.use { outputStream ->
                    FileInputStream(videoPath).use { inputStream ->
                        val buffer = ByteArray(1024)
                        var count = 0
                        // Copies in 1024-byte chunks until read returns -1 at end of file; only
                        // the bytes read in each pass are written.
                        while (inputStream.read(buffer).also { count = it } != -1) {
                            outputStream.write(buffer, 0, count)
                        }
                    }
                    // Set only after the whole file was written, so a stream that throws midway
                    // still reports false.
                    isSuccess = true
                }
            }
        } catch (e: Exception) {
            // Exceptions are logged, not passed to onError, so a failure still arrives as
            // onNext(false).
            Log.e("FileUtil", "saveVideoToDICM: $e")
        }
        // Exactly one value is emitted, followed by completion.
        it.onNext(isSuccess)
        it.onComplete()
    }
}
