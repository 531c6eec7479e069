package app.analytics

import io.reactivex.functions.Consumer

/**
 * Passed as the error callback when the advertising id is fetched.
 */
object ErrorLogger : Consumer<Throwable> {
    // Failures while fetching the advertising id are ignored.
    override fun accept(error: Throwable) {
    }
}
