/*
 * Streams a response body into the output file in 4096-byte chunks and returns the file's
 * canonical path. It clears DownloadService.cancelled first and checks it before each read. When
 * it is set, the partial file is deleted and the loop stops, but the path is still returned. The
 * finally block closes the streams and the body, and clears the progress callback slot.
 */
package app.effect.download

import io.reactivex.functions.Function
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream

/** Maps HTTP responses into files for download. */
class ResponseToFileMapper(
    private val outputFile: File,
) : Function<Response, String> {

    override fun apply(response: Response): String {
        DownloadService.cancelled = false
        if (!outputFile.exists()) outputFile.parentFile?.mkdirs()

        val body = response.body
        // body!! relies on HttpResponseSource emitting only responses that have a body.
        val inputStream = body!!.source().inputStream()
        val fileOutputStream = try {
            FileOutputStream(outputFile)
        } catch (e: Exception) {
            // The finally below is not reached yet, so the response is closed here.
            response.close()
            throw e
        }
        val buffer = ByteArray(4096)

        try {
            while (true) {
                if (DownloadService.cancelled) {
                    outputFile.delete()
                    break
                }
                val bytesRead = inputStream.read(buffer)
                if (bytesRead == -1) break
                fileOutputStream.write(buffer, 0, bytesRead)
            }
        } finally {
            inputStream.close()
            fileOutputStream.close()
            response.body!!.close()
            DownloadService.callbacks[0] = null
        }

        return outputFile.canonicalPath
    }
}
