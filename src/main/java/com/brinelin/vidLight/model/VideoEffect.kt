/*
 * Describes a serializable, cloneable video effect and records unlocked effect names as a string
 * set in a private SharedPreferences file that is read afresh on each query.
 */
package com.brinelin.vidLight.model

import android.content.Context
import com.brinelin.vidLight.common.FxApplication
import java.io.Serializable
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashSet

data class VideoEffect(
    var categories: ArrayList<String>,
    var effectName: String,
    var timeInterval: Long,
    var effectSource: String,
    var effectUrl: String,
    var coverUrl: String,
    var iconUrl: String,
    var effectPositionName: String,
    var price: Int,
    var effectVaildPixel: Int,
    var isWantMoreEffect:Boolean
):Serializable,Cloneable{
    /**
     * Object.clone makes a shallow copy, so the copy shares the same categories list.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    companion object {
        const val unlockKey = "unlock"

        private val unlockSp by lazy { FxApplication.getAppContext().getSharedPreferences(unlockKey, Context.MODE_PRIVATE) }

        /**
         * Falls back to an empty set when nothing has been stored yet.
         */
        private val unlockEffects get() = unlockSp.getStringSet(unlockKey, LinkedHashSet()) ?: LinkedHashSet<String>()

        fun isUnlocked(effectName: String?): Boolean {
            return if (effectName != null) {
                unlockEffects.contains(effectName)
            } else {
                false
            }
        }

        fun unlockEffect(effectName: String?): Boolean {
            // The set is copied first because the set returned by getStringSet must not be
            // modified; commit writes synchronously and returns whether the write succeeded.
            return if (effectName != null) unlockSp.edit().putStringSet(unlockKey, HashSet(unlockEffects).also { it.add(effectName) }).commit() else false
        }
    }
}
