/*
 * Deletes the held file on any error; the error is ignored.
 */
package app.effect.download

import io.reactivex.functions.Consumer
import java.io.File

class DeleteOnError(private val file: File) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        file.delete()
    }
}
