package app.analytics

import h.a.u.c_2

/**
 * Passed as the error callback when the advertising id is fetched.
 */
object ErrorLogger : c_2 {
    // Failures while fetching the advertising id are ignored.
    override fun accept(it: Any?) {
    }
}
