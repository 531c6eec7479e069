package app.callbacks

import com.brinelin.vidLight.ui.activity.SelectVideoActivity
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/** Titles each tab with the material category key at its position */
class TabTitleConfigurer(
    private val owner:SelectVideoActivity
):TabLayoutMediator.TabConfigurationStrategy{
    override fun onConfigureTab(tab: TabLayout.Tab,position: Int){
        // Title order follows the map's key order; a null adapter or map leaves the text null.
        tab.text=owner.pagerAdapter?.materialsByCategory?.keys
            ?.toList()?.get(position)
    }
}
