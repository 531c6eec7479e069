/*
 * Predicate over filter models that is true when the filter's name equals filterName.
 */
package app.filter

class FilterNameMatcher(val filterName:String):(DynamicFilterGroup.FilterModel)->Boolean{
    override fun invoke(model: DynamicFilterGroup.FilterModel): Boolean {
        return model.filter.name==filterName
    }

}
