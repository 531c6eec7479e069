/*
 * Drops album refresh errors, so albums keeps its last value and nothing is logged.
 */
package app.gallery

import io.reactivex.functions.Consumer

object RefreshErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // do nothing
    }
}
