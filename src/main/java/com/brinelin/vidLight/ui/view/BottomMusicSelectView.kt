/*
 * A bottom sliding panel that lists music or sound-effect groups in a tabbed pager, previews
 * tracks through one shared MediaPlayer and passes a chosen track out as a MusicModel.
 * populateMusicList builds the group list, wires the adapter's select, preview and import
 * callbacks, links tabs to pages, opens on the first real group and then shows the panel. Previews
 * go through playMusic, which prepares asynchronously, and onPrepared starts playback. hide()
 * releases the player and clears the previewed track, so the next preview builds a fresh player.
 */
package com.brinelin.vidLight.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.analytics.AnalyticsLogger
import app.media.AppUtils
import app.media.PreferenceStoreImpl
import app.media.importMusicList
import app.effect.download.MusicStorage
import app.editor.ui.MusicGroupAdapter
import app.edit.panel.AdapterRefreshConsumer
import app.edit.panel.MusicSelectClickListener
import app.edit.panel.SlidingPanelLayout
import com.brinelin.vidLight.R
import com.brinelin.vidLight.common.config.AppConfigManager
import com.brinelin.vidLight.model.MusicEffect
import com.brinelin.vidLight.model.MusicGroup
import com.brinelin.vidLight.model.MusicModel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class BottomMusicSelectView(
    context: Context,
    attrs: AttributeSet?
) : SlidingPanelLayout(context, attrs, 0), MediaPlayer.OnPreparedListener {

    var musicAdapter: MusicGroupAdapter? = null
    var onMusicAddtoListener: ((model: MusicModel) -> Unit)? = null
    var onImportClick: (() -> Unit)? = null
    /**
     * Created lazily by playMusic and set back to null by hide().
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Last previewed item, compared with ==; previewing it again toggles pause and resume instead
     * of reloading.
     */
    private var currentMusic: MusicEffect? = null
    var musicGroups: List<MusicGroup>? = null

    init {
        findViewById<ImageView>(R.id.iv_music_up).setOnClickListener(MusicSelectClickListener(this))
    }

    override fun hide() {
        // Resetting to tab 0 here pairs with the explicit first-group selection in
        // populateMusicList.
        findViewById<TabLayout>(R.id.tab_layout_music).getTabAt(0)?.select()
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        currentMusic = null
        super.hide()
    }

    @SuppressLint("CheckResult")
    fun populateMusicList(isSound: Boolean) {
        // Sounds come straight from config and may be null; music always starts with the Import
        // group.
        musicGroups = if (isSound){
            getSoundEffect()
        } else{
            getMusic()
        }
        musicAdapter = MusicGroupAdapter(musicGroups , isSound)
        findViewById<ViewPager2>(R.id.view_pager2).let {
            it.adapter = musicAdapter

            // The id appends the current millis to the name, so adding the same track twice gives
            // two distinct ids. An empty coverUrl means the downloadUrl itself is the path;
            // otherwise the MusicStorage file path for the name is used.
            musicAdapter?.onMusicSelected={
                AnalyticsLogger.logEvent("MusicAdd", hashMapOf<String, Any>("MusicName" to it.name))
                val id = "music_${it.name}_${System.currentTimeMillis()}"
                mediaPlayer?.stop()
                val path = if (it.coverUrl.isEmpty()) {
                    it.downloadUrl
                } else {
                    MusicStorage.getMusicFilePath(it.name)
                }

                onMusicAddtoListener?.invoke(
                    MusicModel(
                        id,
                        it.name,
                        path,
                        duration = it.time,
                    )
                )
                this.hide()
            }

            // Preview source: downloadUrl when coverUrl is empty, the local file once downloaded,
            // otherwise the stream while a download starts.
            musicAdapter?.onMusicPreview={
                if (currentMusic == it) {
                    if (mediaPlayer?.isPlaying == true) {
                        mediaPlayer?.pause()
                    } else {
                        mediaPlayer?.start()
                    }
                } else {
                    if (it.coverUrl.isEmpty()) {
                        playMusic(this, it.downloadUrl)
                    } else if (!MusicStorage.isMusicDownloaded(it)) {
                        // Preview streams from downloadUrl while the download runs, so playback
                        // does not wait for the file. A failed download redraws the list too.
                        MusicStorage.downloadMusic(it).subscribe(AdapterRefreshConsumer(this)) {
                            musicAdapter?.notifyDataSetChanged()
                        }
                        playMusic(this, it.downloadUrl)
                    } else {
                        playMusic(this, MusicStorage.getMusicFilePath(it.name))
                    }
                }
                currentMusic = it
            }

            musicAdapter?.onImportClick={
                onImportClick?.invoke()
            }

            // Tab titles are the group names at the same index as the pager page.
            TabLayoutMediator(findViewById(R.id.tab_layout_music), it, false) { tab, position ->
                tab.text = musicAdapter?.musicGroups?.get(position)?.name
            }.attach()
        }
        findViewById<TabLayout>(R.id.tab_layout_music)
            .setSelectedTabIndicator(R.drawable.indicator_white)
        findViewById<TabLayout>(R.id.tab_layout_music).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            // The event is logged only for tabs with text; the TextView at child index 1 of the
            // tab view gets a white glow of radius 10 while selected.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null && !tab.text.isNullOrEmpty()) AnalyticsLogger.logEvent(
                    "MusicTabClick",
                    hashMapOf<String, Any>("musicTabName" to (tab.text as String))
                )
                (tab?.view?.getChildAt(1) as TextView)
                    .setShadowLayer(10F, 0F, 0F, AppUtils.getColorCompat(resources, R.color.white))

            }

            // Clears the glow by setting the shadow radius and color to zero.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                (tab?.view?.getChildAt(1) as TextView).setShadowLayer(0F, 0F, 0F, 0)
            }
        })

        // With music, page 0 is always the Import group, so opening on tab and page 1 lands on the
        // first album from config. Sounds have no Import group and open on page 0. hide() resets
        // the tabs to 0 before the panel closes.
        val firstGroup = if (isSound) 0 else 1
        findViewById<TabLayout>(R.id.tab_layout_music).getTabAt(firstGroup)?.select()
        findViewById<ViewPager2>(R.id.view_pager2).setCurrentItem(firstGroup,false)


        show()
    }

    /**
     * Playback begins only once asynchronous preparation finishes.
     */
    override fun onPrepared(player: MediaPlayer) {
        mediaPlayer?.start()
    }

    /**
     * The same player is reused across previews: stop and reset return it to the idle state so
     * setDataSource accepts a new url, and prepareAsync returns at once.
     */
    private fun playMusic(bottomMusicSelectView: BottomMusicSelectView, url: String) {
        if (bottomMusicSelectView.mediaPlayer == null) {
            bottomMusicSelectView.mediaPlayer = MediaPlayer()
        }
        bottomMusicSelectView.mediaPlayer?.stop()
        bottomMusicSelectView.mediaPlayer?.reset()
        bottomMusicSelectView.mediaPlayer?.setDataSource(url)
        bottomMusicSelectView.mediaPlayer?.prepareAsync()
        bottomMusicSelectView.mediaPlayer?.isLooping = false
        bottomMusicSelectView.mediaPlayer?.setOnPreparedListener(bottomMusicSelectView)

    }

    override fun getLayoutResId(): Int {
        return R.layout.view_music_panel
    }

    /**
     * Import is always index 0, parsed from the JSON list in preferences and empty when that value
     * is null or empty. Config albums follow in order, so two albums give three groups and page 1
     * is the first album.
     */
    private fun getMusic():ArrayList<MusicGroup>{
        val musicList = ArrayList<MusicGroup>()
        val importMusicList: List<MusicEffect> =
            if (PreferenceStoreImpl.importMusicList.isNullOrEmpty()) emptyList()
            else Gson().fromJson(
                PreferenceStoreImpl.importMusicList, object : TypeToken<List<MusicEffect>>() {}.type
            )
        musicList.add(MusicGroup("Import", "", importMusicList))

        if (!AppConfigManager.appConfigBean?.music_config?.featureMusicAlbums.isNullOrEmpty()) {
            AppConfigManager.appConfigBean?.music_config?.featureMusicAlbums?.forEach { group ->
                musicList.add(group)
            }
        }


        return musicList
    }

    private fun getSoundEffect():List<MusicGroup>?{
        // Can be null when config has no sound groups. The adapter then receives null.
        return AppConfigManager.appConfigBean?.music_config?.effectMusicGroups
    }
}
