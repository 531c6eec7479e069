package app.callbacks

import com.brinelin.vidLight.model.MusicEffect
import java.util.Comparator

/** Sorts music effects by name */
class MusicEffectNameComparator : Comparator<MusicEffect> {
    override fun compare(o: MusicEffect, o1: MusicEffect): Int {
        // Ordering, including null names, follows compareValues.
        return compareValues(o.name, o1.name)
    }

}
