package app.media

import com.brinelin.vidLight.model.MusicModel

/**
 * Orders MusicModel items by range.first in ascending order. Any other element type fails the cast.
 */
class MusicRangeComparator<T> : java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1  as MusicModel).range.first, (o2  as MusicModel).range.first)
    }
}
