/*
 * Supplies every FilterType constant as a list and serves as EffectFragment's lazy initializer.
 */
package app.music.edit

import app.filter.FilterType

class FilterTypesProvider : () -> List<FilterType> {
    override fun invoke(): List<FilterType> = FilterType.values().toList()
}
