/*
 * Keeps filters in insertion order, each wrapped with a mutable IntRange that callers may reassign
 * later.
 */
package app.filter

/**
 * 动态滤镜组
 */
data class DynamicFilterGroup(
    val filterModels: ArrayList<FilterModel> = ArrayList()) {
    data class FilterModel(val filter: Filter,
                           var range: IntRange
    )
    fun addFilter(filter: Filter, filterRange: IntRange){
        filterModels.add(FilterModel(filter, filterRange))
    }
}
