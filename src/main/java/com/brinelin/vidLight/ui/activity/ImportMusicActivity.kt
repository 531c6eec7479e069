/*
 * Lets the user browse device videos grouped by album, pick one, and import it as a music entry.
 * initData obtains an AlbumListViewModel and observes its albums. Each emission puts a "Recent"
 * group of every video first and fills the list adapter, while an Rx source loads the albums on a
 * computation thread. initAction wires album switching and the import button, which opens a
 * blocking dialog and runs a VideoMaterialPathSource on an io thread, handing results to
 * MusicImportConsumer on the main thread. The companion's importMusic appends the new entry to the
 * JSON list kept in preferences, returns it as the activity result and closes; the shared
 * disposable, dialog and mediaPlayer are released on cancel or destroy.
 */
package com.brinelin.vidLight.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.callbacks.BaseActivity
import app.callbacks.ImportErrorConsumer
import app.callbacks.MusicEffectListType
import app.callbacks.MusicEffectNameComparator
import app.callbacks.MusicImportConsumer
import app.callbacks.MusicPreviewHandler
import app.callbacks.VideoMaterialPathSource
import app.editor.ui.MaterialAdapter
import app.gallery.AlbumListObserver
import app.gallery.AlbumListSource
import app.gallery.AlbumListViewModel
import app.gallery.NoOpErrorConsumer
import app.media.AppConfig
import app.media.PreferenceStoreImpl
import app.media.importMusicList
import com.blankj.utilcode.util.BarUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.AlbumModel
import com.brinelin.vidLight.model.MusicEffect
import com.brinelin.vidLight.model.VideoMaterialInfo
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_import_music.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList

class ImportMusicActivity : BaseActivity() {
    lateinit var mViewModel: AlbumListViewModel
    /**
     * Created only once album data first arrives, so every use goes through a safe call and does
     * nothing before then.
     */
    var adapter: MaterialAdapter? = null
    var mediaPlayer: MediaPlayer? = null
    /**
     * While this is null the import button simply closes the screen.
     */
    var selectedVideo: VideoMaterialInfo? = null
    /**
     * Kept so both the dialog's cancel button and importMusic can dismiss the confirmation dialog.
     */
    var dialog: AlertDialog? = null
    /**
     * The running import subscription, disposed on cancel and in onDestroy so its consumers stop
     * receiving.
     */
    var disposable: Disposable? = null
    /**
     * The single list handed to the adapter; album switches replace its contents in place and then
     * notify the adapter.
     */
    val videoList = ArrayList<VideoMaterialInfo>()
    override fun getLayoutId(): Int {
        return R.layout.activity_import_music
    }

    override fun initAction() {
        // Picking an album swaps the shown videos, collapses the album panel and resets the fold
        // arrow to its closed state.
        top_album_select_view.onItemClick = {
            videoList.clear()
            videoList.addAll(it.uriList)
            adapter?.notifyDataSetChanged()
            top_album_select_view.hide()
            tv_title.text = it.albumName
            iv_fold.isSelected = false
        }
        iv_fold.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Click is disabled for 500 ms so rapid repeated taps can't toggle the panel again
                // within half a second.
                v.isClickable = false
                // The arrow's selected state mirrors the panel: hiding yields false, showing
                // yields true.
                v.isSelected = if (top_album_select_view.shown) {
                    top_album_select_view.hide()
                    false
                } else {
                    top_album_select_view.show()
                    true
                }
                v.postDelayed({ v.isClickable = true }, 500)
            }
        })
        tv_title.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                v.isClickable = false
                // The title toggles the same panel but updates iv_fold's state, keeping the arrow
                // in step whichever view was tapped.
                iv_fold.isSelected = if (top_album_select_view.shown) {
                    top_album_select_view.hide()
                    false
                } else {
                    top_album_select_view.show()
                    true
                }
                v.postDelayed({ v.isClickable = true }, 500)
            }
        })
        btn_import_music.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                v.isClickable = false
                if (selectedVideo == null) {
                    finish()
                } else {
                    val dialogView =
                        layoutInflater.inflate(R.layout.dialog_confirm_layout, null)
                    val alertDialog = AlertDialog.Builder(this@ImportMusicActivity)
                        .setView(dialogView)
                        .create()
                    // Cancelling disposes the import before dismissing the dialog and closing, so
                    // a late result is not delivered.
                    dialogView.findViewById<ImageView>(R.id.iv_cancel)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                v.isClickable = false
                                disposable?.dispose()
                                alertDialog.dismiss()
                                dialog?.dismiss()
                                finish()
                                v.postDelayed({ v.isClickable = true }, 500)
                            }
                        })
                    // Neither back nor an outside touch closes the dialog; only its cancel button
                    // or importMusic ends it.
                    alertDialog.setCanceledOnTouchOutside(false)
                    alertDialog.setCancelable(false)
                    // Padding removed, background made transparent and width set to match parent
                    // so the inflated layout alone defines the dialog's look.
                    alertDialog.window?.decorView?.setPadding(0, 0, 0, 0)
                    alertDialog.window?.setBackgroundDrawableResource(R.color.transparent)
                    val attributes = alertDialog.window?.attributes
                    attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
                    alertDialog.window?.attributes = attributes
                    alertDialog.show()
                    dialog = alertDialog
                    // The timestamp, precise to the second, becomes both the entry name and the
                    // output file name.
                    val targetVideoName =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis())
                    // Path is the import_music directory, a separator, the name and ".mp4".
                    val targetVideoPath = "${
                        AppConfig.getDirPath("import_music")
                    }${File.separator}${targetVideoName}.mp4"
                    val videoMaterialPathSource =
                        VideoMaterialPathSource(selectedVideo!!, targetVideoPath)
                    // The copy runs on an io thread while both consumers run on the main thread,
                    // where they may touch views.
                    disposable = Observable.create(videoMaterialPathSource)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            MusicImportConsumer(
                                this@ImportMusicActivity,
                                targetVideoName,
                                selectedVideo!!
                            ),
                            ImportErrorConsumer(this@ImportMusicActivity)
                        )

                }
                v.postDelayed({ v.isClickable = true }, 500)
            }
        })
        iv_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                v.isClickable = false
                finish()
                v.postDelayed({ v.isClickable = true }, 500)
            }
        })
    }

    override fun initData() {
        mViewModel = ViewModelProvider(
            this, ViewModelProvider.AndroidViewModelFactory(application)
        )
            .get(AlbumListViewModel::class.java)
        // Runs on every albums update and rebuilds the panel data, list and adapter each time.
        mViewModel.albums.observe(this, Observer {
            // Reduce every album to its videos and drop the albums left without any
            val albumList = it
                .filter { album ->
                    album.uriList = album.uriList.filter { element -> element.isVideo }
                    album.videoList.isNotEmpty()
                }
            // Recent concatenates the videos of every remaining album in album order; albums of 3
            // and 2 videos give a Recent group of 5.
            val recentAlbum = mutableListOf<VideoMaterialInfo>().apply {
                albumList.forEach { addAll(it.uriList) }
            }
            val newAlbumList = mutableListOf<AlbumModel>().apply {
                add(AlbumModel("Recent", recentAlbum))
                addAll(albumList)
            }
            top_album_select_view.setData(newAlbumList)

            // The list initially shows the Recent group.
            videoList.clear()
            videoList.addAll(recentAlbum)
            adapter = MaterialAdapter(videoList, true)
            adapter?.onMaterialSelected = MusicPreviewHandler(this@ImportMusicActivity)
            rv_video.adapter = adapter
        })
        // Loads albums off the main thread and passes them to the view model; any error is ignored
        // by NoOpErrorConsumer.
        Observable.create(AlbumListSource(mViewModel))
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                AlbumListObserver(mViewModel),
                NoOpErrorConsumer
            )

    }

    override fun initView() {
        BarUtils.setStatusBarColor(this, Color.BLACK)
        iv_fold.isSelected = false

    }

    companion object {
        fun importMusic(
            activity: ImportMusicActivity,
            targetVideoName: String,
            targetVideoPath: String,
            duration: Int
        ) {
            // The stored value is a JSON array of MusicEffect; null or empty starts a fresh list.
            val importMusicList: ArrayList<MusicEffect> =
                if (PreferenceStoreImpl.importMusicList.isNullOrEmpty()) {
                    ArrayList()
                } else {
                    Gson().fromJson(
                        PreferenceStoreImpl.importMusicList,
                        MusicEffectListType().type
                    )
                }
            // Duration is divided by 1000 with integer division, so 95400 becomes 95.
            val musicEffect = MusicEffect(
                targetVideoName,
                "",
                targetVideoPath,
                0,
                duration / 1000
            )
            importMusicList.add(musicEffect)
            // Sorting after each add keeps the stored list in comparator order.
            importMusicList.sortWith(MusicEffectNameComparator())
            PreferenceStoreImpl.importMusicList = Gson().toJson(importMusicList)
            // The new entry travels back to the caller under the "import_music" extra.
            activity.setResult(Activity.RESULT_OK, Intent().apply {
                putExtra("import_music", musicEffect)
            })
            activity.dialog?.dismiss()
            activity.finish()
        }
    }

    /**
     * Preview playback stops whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        mediaPlayer?.pause()
    }

    override fun onDestroy() {
        // Disposing first keeps the import consumers from acting on a destroyed activity; the
        // player is then stopped and its resources released.
        disposable?.dispose()
        mediaPlayer?.apply {
            pause()
            stop()
            release()
        }
        super.onDestroy()
    }

}
