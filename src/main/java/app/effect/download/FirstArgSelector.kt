/*
 * Combines two strings by keeping the first and dropping the second.
 */
package app.effect.download

import io.reactivex.functions.BiFunction

object FirstArgSelector : BiFunction<String, String, String> {
    override fun apply(first: String, second: String): String = first
}
