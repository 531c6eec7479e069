/*
 * A sliding bottom panel that plays a music track while the user picks a segment to trim.
 * playMusic() stores the model, creates a MediaPlayer that prepares asynchronously, and shows the
 * panel; onPrepared starts playback and fills both duration labels. The close, confirm and seek
 * bar handlers are separate classes built with this panel; they share its internal fields: the
 * player, the subscription, the model, startPosition and duration. hide() tears all of this down
 * and resets the trim handles.
 */
package com.brinelin.vidLight.ui.view

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import app.media.AppUtils
import app.edit.panel.MusicCutoutClickListener
import app.edit.panel.MusicCutoutPlayer
import app.edit.panel.MusicTrimClickListener
import app.edit.panel.SlidingPanelLayout
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.MusicModel
import io.reactivex.disposables.Disposable

class BottomMusicCutoutView(context: Context, attrs: AttributeSet?) :
    SlidingPanelLayout(context, attrs, 0), MediaPlayer.OnPreparedListener {

    internal var mediaPlayer: MediaPlayer? = null
    internal var disposable: Disposable? = null
    internal var musicModel: MusicModel? = null

    /**
     * Milliseconds, because it is passed to MediaPlayer.seekTo when playback completes; hide()
     * resets it to 0.
     */
    internal var startPosition: Int = 0

    /**
     * Milliseconds from MediaPlayer.duration; it stays 0 until onPrepared runs.
     */
    internal var duration: Int = 0

    /**
     * Callback for the host; it is not invoked in this file.
     */
    var addMusicEffect: ((MusicModel) -> Unit)? = null

    init {
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(MusicCutoutClickListener(this))
        findViewById<ImageView>(R.id.iv_cut_out_up).setOnClickListener(
            MusicTrimClickListener(findViewById(R.id.iv_cut_out_up), 500L, this)
        )

        findViewById<SeekBarView>(R.id.seek_bar_view).setOnSeekBarChangeListener(
            MusicCutoutPlayer(
                this
            )
        )
    }

    /**
     * The subscription is disposed before the player is stopped, released and set to null, so
     * later callbacks find no player; the base hide runs before the seek bar is reset.
     */
    override fun hide() {
        disposable?.apply {
            dispose()
        }
        disposable = null
        mediaPlayer?.apply {
            stop()
            release()
        }
        mediaPlayer = null
        startPosition = 0
        super.hide()

        findViewById<SeekBarView>(R.id.seek_bar_view).apply {
            // The handles go back to the full span: the left one at handleWidth and the right one
            // mirrored from the view's width.
            leftPosition = handleWidth
            rightPosition = viewWidth - leftPosition
            invalidate()
            lastX = -1f
            lastY = -1f
        }
    }

    fun playMusic(musicModel: MusicModel) {
        this.musicModel = musicModel
        // Each call creates a new player; hide() is what stops and releases it.
        mediaPlayer = MediaPlayer()
        mediaPlayer?.also {
            it.setDataSource(musicModel.path)
            it.setOnPreparedListener(this)
            it.isLooping = false
            it.prepareAsync()

            it.setOnCompletionListener {
                // Looping is off, so completion fires; seeking without start leaves playback
                // stopped at the trim start.
                mediaPlayer?.seekTo(startPosition)
            }

        }
        show()
    }

    /**
     * Uses the field rather than the player parameter; both labels show the full track length.
     */
    override fun onPrepared(player: MediaPlayer) {
        mediaPlayer?.start()
        duration = mediaPlayer?.duration ?: 0
        findViewById<TextView>(R.id.tv_total_duration).text =
            AppUtils.formatDuration(mediaPlayer?.duration ?: 0)
        findViewById<TextView>(R.id.tv_current_duration).text =
            AppUtils.formatDuration(mediaPlayer?.duration ?: 0)
    }

    override fun getLayoutResId(): Int {
        return R.layout.bottom_music_cutout_view
    }

    /**
     * Returning true consumes every touch on the panel.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }
}
