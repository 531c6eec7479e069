/*
 * Groups video effects under the configured category names, keeping the category order for
 * display.
 */
package com.brinelin.vidLight.common.config

import com.brinelin.vidLight.model.VideoEffect
import java.io.Serializable

data class EffectConfig(
    var category: ArrayList<String>,
    var items: ArrayList<VideoEffect>
) : Serializable {
    fun categoryDataSource(): LinkedHashMap<String, ArrayList<VideoEffect>> {
        val map = LinkedHashMap<String, ArrayList<VideoEffect>>()
        // An item tagged with several categories goes into each matching list, and a category with
        // no items maps to an empty list.
        for (type in category) {
            val list = ArrayList<VideoEffect>()
            for (item in items) {
                if (item.categories.contains(type)) {
                    list.add(item)
                }
            }
            // Highest timeInterval comes first; the sort is stable, so items with equal values
            // keep their items order.
            val listBean = list.sortedByDescending { it.timeInterval }.toTypedArray()
            map[type] = ArrayList(listBean.toCollection(ArrayList()))
        }
        return map
    }
}
