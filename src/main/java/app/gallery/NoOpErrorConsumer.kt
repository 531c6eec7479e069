/*
 * Discards every throwable it receives, without logging or rethrowing it.
 */
package app.gallery

import io.reactivex.functions.Consumer

object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // do nothing
    }
}
