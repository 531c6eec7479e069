/*
 * Sorts MusicModel items by ascending range.first; any other element type fails the cast with
 * ClassCastException.
 */
package app.media

import com.brinelin.vidLight.model.MusicModel
import java.util.Comparator

class RangeStartComparator<T> : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        return compareValues((lhs as MusicModel).range.first, (rhs as MusicModel).range.first)
    }
}
