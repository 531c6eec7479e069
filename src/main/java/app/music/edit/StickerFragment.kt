/*
 * Shows video effects as stickers in a tabbed pager, and reports picks to the shared editor view
 * model and to analytics. The first page holds the user's favorites and the remaining pages come
 * from the app config. The lazy adapter builds the category map once, and initViews wires it to
 * the ViewPager2 and the TabLayout. A long press adds an effect to favorites, or removes it while
 * the favorites tab is selected; isDeleteMode is the state shared by the tab listener and the
 * long-press handler. Favorites persist in PreferenceStoreImpl as a set of effect names, rebuilt
 * from selectedEffects on each change.
 */
package app.music.edit

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import app.analytics.AnalyticsLogger
import app.editor.ui.EffectCategoryAdapter
import app.gallery.EditorViewModel
import app.media.AppUtils
import app.media.PreferenceStoreImpl
import app.media.favoriteEffectList
import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.SizeUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.common.config.AppConfigManager
import com.brinelin.vidLight.model.VideoEffect
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class StickerFragment :  BaseFragment() {
    lateinit var viewModel: EditorViewModel
    /**
     * Collects the name of each clicked effect; being a set, repeated clicks on one effect are
     * counted once when the whole set is logged.
     */
    val stickerNameSet = hashSetOf<String>()
    override fun getLayoutId() = R.layout.fragment_sticker
    /**
     * In-memory favorites, in config order at startup and then in the order they are added; the
     * persisted name set is always rebuilt from this list.
     */
    val selectedEffects = arrayListOf<VideoEffect>()
    // First page ("") holds the favorites, followed by the configured categories
    val pagerAdapter by lazy {
        // A linked map keeps insertion order, so the favorites key sits at position 0 and each
        // key's index matches its pager page and tab.
        val categoryDataSource = linkedMapOf<String, ArrayList<VideoEffect>>().apply {
            // Favorites are taken from config items, so stored names with no matching config
            // effect do not appear; with no config the favorites page is the only page.
            AppConfigManager.appConfigBean?.effect_config?.items?.forEach {
                if ( PreferenceStoreImpl.favoriteEffectList.contains(it.effectName)) {
                    selectedEffects.add(it)
                }
            }
            put("", selectedEffects)
            AppConfigManager.appConfigBean?.effect_config?.categoryDataSource()
                ?.forEach { (key, value) ->
                    put(key, value)
                }

        }


        EffectCategoryAdapter(categoryDataSource)
    }

    override fun bindListeners() {

        // Logs every sticker name clicked so far, then sets recording to false.
        requireView().findViewById<ImageButton>(R.id.ib_effect_up).setOnClickListener {
            val map = hashMapOf<String, Any>()
            map["StickerName"] = stickerNameSet
            AnalyticsLogger.logEvent("StickerSelectedClick", map)
            viewModel.isRecording.value = false
        }
    }

    override fun initViews() {
        // Scoped to the activity, so this fragment shares the view model instance with the
        // activity.
        viewModel = ViewModelProvider(requireActivity(), ViewModelProvider.NewInstanceFactory()).get(
            EditorViewModel::class.java)
        val purple = AppUtils.getColorCompat(resources, R.color.color_7339FE)
        val leftDrawable: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.ic_tab_vip, null)
        val rightDrawable: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.ic_tab_selector, null)
        // setCompoundDrawables uses the drawable's own bounds, so both icons are given a 24dp
        // square here.
        leftDrawable?.setBounds(0, 0, SizeUtils.dp2px(24f), SizeUtils.dp2px(24f))
        rightDrawable?.setBounds(0, 0, SizeUtils.dp2px(24f), SizeUtils.dp2px(24f))
        val pager = requireView().findViewById<ViewPager2>(R.id.view_pager2)
        pager.adapter = pagerAdapter
        // Captured by both the long-press handler and the tab listener; it stays false until the
        // favorites tab is selected.
        var isDeleteMode = false

        pagerAdapter.onEffectClick = { effect ->
            viewModel.currentEffect.value = effect
            val stickerName = effect.effectName
            val map = hashMapOf<String, Any>()
            map["StickerName"] = stickerName
            AnalyticsLogger.logEvent("StickerClick", map)
            stickerNameSet.add(effect.effectName)
        }

        pagerAdapter.onEffectLongClick = { effect ->
            if (isDeleteMode) {
                // The check uses the persisted names, then removes the effect and rewrites the
                // stored set from the remaining list.
                if (PreferenceStoreImpl.favoriteEffectList.contains(effect.effectName)) {
                    selectedEffects.remove(effect)
                    PreferenceStoreImpl.favoriteEffectList = selectedEffects.map {
                        it.effectName
                    }.toSet()
                    pagerAdapter.source[""] = selectedEffects
                    pagerAdapter.notifyItemChanged(0)
                    pagerAdapter.notifyDataSetChanged()
                }
            } else {
                // A name already in favorites is not added again; the user sees a toast instead.
                if (PreferenceStoreImpl.favoriteEffectList.contains(effect.effectName)) {
                    context?.let { Toast.makeText(it, getString(R.string.sticker_already_exist), Toast.LENGTH_SHORT).show();}
                } else {
                    selectedEffects.add(effect)
                    PreferenceStoreImpl.favoriteEffectList = selectedEffects.map {
                        it.effectName
                    }.toSet()
                    pagerAdapter.source[""] = selectedEffects
                    pagerAdapter.notifyItemChanged(0)
                    // Plays the like animation as feedback that the effect was added.
                    requireView().findViewById<LottieAnimationView>(R.id.lottie_like).visibility = View.VISIBLE
                    requireView().findViewById<LottieAnimationView>(R.id.lottie_like).playAnimation()
                }
            }
        }

        // With autoRefresh false, adapter notifications do not rebuild the tabs, so the custom tab
        // views set below are kept; each tab takes the map key at its position.
        TabLayoutMediator(requireView().findViewById(R.id.tab_effect), pager, false) { tab, position ->
            tab.text = pagerAdapter.source.keys.toList()[position]
        }.attach()

        val tabCount = pagerAdapter.itemCount

        val tabLayout = requireView().findViewById<TabLayout>(R.id.tab_effect)

        for (i in 0..tabCount) {
            val tab = tabLayout.getTabAt(i)
            tab?.setCustomView(R.layout.tab_item_custom)
            val tabText = tab?.customView?.findViewById<TextView>(R.id.tv_tab_name)
            // Index 1 is the first config category, styled as selected to match the selection made
            // below.
            if (i == 1) { tabText?.isSelected = true;tabText?.setShadowLayer(10f, 0f, 0f, purple)}
            tabText?.text = pagerAdapter.source.keys.toList()[i]
            // A blank label marks the favorites tab, which shows the VIP icon instead of text.
            if (tabText?.text.isNullOrBlank()) { tabText?.setCompoundDrawables(null, null, leftDrawable, null); }
        }

        // Opens on the first category rather than on favorites, so delete mode starts off.
        tabLayout.getTabAt(1)?.select()
        pager.setCurrentItem(1, false)

        val onTabSelectedListener = object :TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Each selection clears delete mode; only the favorites tab turns it back on
                // below.
                isDeleteMode = false
                requireView().findViewById<TabLayout>(R.id.tab_effect).performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                val tabText = tab?.customView?.findViewById<TextView>(R.id.tv_tab_name)
                tabText?.isSelected = true;
                tabText?.setShadowLayer(10f, 0f, 0f, purple)
                if (!tabText?.text.isNullOrBlank()) {

                    val tabName = tabText?.text.toString()
                    val map = hashMapOf<String, Any>()
                    map["StickerTabName"] = tabName
                    AnalyticsLogger.logEvent("StickerTabClick", map)
                }
                // Selecting the favorites tab switches effect clicks to delete mode
                if (tabText?.text.isNullOrBlank()) {
                    // While favorites is selected it shows the selector icon; onTabUnselected
                    // restores the VIP icon.
                    tabText?.setCompoundDrawables(null, null, rightDrawable, null);
                    isDeleteMode = true
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val tabText = tab?.customView?.findViewById<TextView>(R.id.tv_tab_name)
                tabText?.isSelected = false;
                // A radius of 0 removes the glow added on selection.
                tabText?.setShadowLayer(0f, 0f, 0f, Color.WHITE)
                if (tabText?.text.isNullOrBlank()) {
                    tabText?.setCompoundDrawables(null, null, leftDrawable, null); }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        }
        // Added after the initial select, so that selection triggers no haptic feedback and no
        // analytics event.
        tabLayout.addOnTabSelectedListener(onTabSelectedListener)
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

}
