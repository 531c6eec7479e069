package app.callbacks

import app.util.CompareUtils
import com.brinelin.vidLight.model.MusicEffect
import java.util.Comparator

/** Sorts music effects by name */
class MusicEffectNameComparator : Comparator<MusicEffect> {
    override fun compare(o: MusicEffect, o1: MusicEffect): Int {
        // Ordering, including null names, follows CompareUtils.compareValues.
        val cmp = CompareUtils.compareValues(o.name, o1.name)
        return cmp
    }

}
