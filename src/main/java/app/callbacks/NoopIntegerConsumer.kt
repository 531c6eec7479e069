package app.callbacks

import io.reactivex.functions.Consumer

/**
 * Use where a subscriber is required but the emitted Int is not needed.
 */
object NoopIntegerConsumer : Consumer<Int> {
    override fun accept(t: Int?) {
        // The emitted value is ignored.
    }
}
