/*
 * Prints the stack trace of each error it receives; a value that isn't a Throwable makes the cast
 * throw ClassCastException.
 */
package app.callbacks

import io.reactivex.functions.Consumer

object ErrorLogConsumer : Consumer<Any> {
    override fun accept(t: Any) {
        (t as Throwable).printStackTrace()
    }

}
