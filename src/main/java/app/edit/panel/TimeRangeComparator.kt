/*
 * Orders items by the start of their MusicModel range; every item is cast to MusicModel.
 */
package app.edit.panel

import com.brinelin.vidLight.model.MusicModel

class TimeRangeComparator<T> : Comparator<T> {

    override fun compare(t: T, t1: T): Int =
            compareValues((t as MusicModel).range.first, (t1 as MusicModel).range.first)

}
