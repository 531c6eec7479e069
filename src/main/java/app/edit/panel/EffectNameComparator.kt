/*
 * Orders items by MusicEffect name; each item is cast, so all must be MusicEffect.
 */
package app.edit.panel

import com.brinelin.vidLight.model.MusicEffect

class EffectNameComparator<T> : Comparator<T> {

    override fun compare(t: T, t1: T): Int =
            compareValues((t as MusicEffect).name, (t1 as MusicEffect).name)

}
