package com.brinelin.vidLight.ui.activity

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.callbacks.BaseActivity
import app.callbacks.TrimCompleteRunnable
import app.callbacks.TrimErrorConsumer
import app.callbacks.TrimErrorToastConsumer
import app.callbacks.TrimResultConsumer
import app.callbacks.TrimmerPlayerListener
import app.callbacks.UriToFileSource
import app.callbacks.VideoTrimFunction
import app.media.AppUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.view.CutoutDurationView
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicReference

/**
 * Plays the video passed as "video_uri", shows its frames on the trim bar and opens the editor
 * with the range chosen between the two handles.
 */
class TrimmerActivity : BaseActivity() {
    lateinit var videoUri: Uri
    /**
     * Width over height of the video as it is shown, so a rotation of 90 or 270 swaps the sides.
     */
    var aspectRatio = 1f
    /**
     * Set by TrimmerPlayerListener on the first READY, once frames and durations are in place.
     */
    var trimBarReady = false
    var startPosition = 0L
    var endPosition = 0L
    /**
     * True while the frame shown follows the right handle; starting playback clears it.
     */
    var endDragging = false
    /**
     * Holds the frame extraction for the trim bar.
     */
    var framesDisposable: Disposable? = null
    /**
     * Holds the progress ticker that runs while playing.
     */
    var progressDisposable: Disposable? = null
    var progressDialog: AlertDialog? = null
    private var player: SimpleExoPlayer? = null

    override fun getLayoutId() = R.layout.activity_trimmer

    override fun initData() {
        videoUri = intent.getParcelableExtra("video_uri")!!
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(this, videoUri)
        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toFloat() ?: 1f
        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toFloat() ?: 1f
        val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        retriever.release()
        aspectRatio = if (rotation == "90" || rotation == "270") height / width else width / height
    }

    override fun initView() {
        // The player starts paused; the first READY fills the trim bar and the durations.
        val exoPlayer = SimpleExoPlayer.Builder(this).build()
        exoPlayer.setMediaItem(MediaItem.fromUri(videoUri))
        exoPlayer.addListener(TrimmerPlayerListener(this, exoPlayer))
        // The play button shows pause while playing, whoever starts or stops the player.
        exoPlayer.addListener(object : Player.EventListener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                findViewById<ImageView>(R.id.iv_play).isSelected = playWhenReady
            }
        })
        exoPlayer.prepare()
        findViewById<PlayerView>(R.id.player_view).player = exoPlayer
        player = exoPlayer
    }

    override fun initAction() {
        findViewById<CutoutDurationView>(R.id.cutout_duration_view).setOnTrimmerListener(object : CutoutDurationView.OnTrimmerListener {
            override fun onTrimChanged(startPosition: Float, endPosition: Float, isDraggingLeft: Boolean, isDraggingRight: Boolean) {
                this@TrimmerActivity.startPosition = startPosition.toLong()
                this@TrimmerActivity.endPosition = endPosition.toLong()
                // Playback pauses and the frame shown follows the handle being dragged.
                player?.playWhenReady = false
                endDragging = isDraggingRight
                val position = if (isDraggingRight) endPosition else startPosition
                player?.seekTo(position.toLong())
                findViewById<CutoutDurationView>(R.id.cutout_duration_view).setPointerLocation(position)
                findViewById<TextView>(R.id.tv_current_duration).text = AppUtils.formatDuration((position - startPosition).toInt())
                findViewById<TextView>(R.id.tv_total_duration).text = AppUtils.formatDuration((endPosition - startPosition).toInt())
            }

            override fun onPointerChanged(position: Float) {
                player?.seekTo(position.toLong())
                findViewById<TextView>(R.id.tv_current_duration).text = AppUtils.formatDuration((position - startPosition).toInt())
            }

            override fun onTrimFinished() {
            }
        })

        // Play/pause; TrimmerPlayerListener starts the progress ticker on play and stops it on pause.
        findViewById<ImageView>(R.id.iv_play).setOnClickListener {
            player?.playWhenReady = player?.playWhenReady != true
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.iv_confirm).setOnClickListener {
            player?.playWhenReady = false
            progressDialog = AlertDialog.Builder(this)
                .setView(R.layout.layout_transcode_dialog)
                .setCancelable(false)
                .show()
            val source = Observable.create(UriToFileSource(videoUri, "${System.currentTimeMillis()}.mp4"))
            if (startPosition == 0L && endPosition == player?.duration) {
                // The whole video is chosen, so the copy goes to the editor as it is.
                source.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(TrimResultConsumer(this), TrimErrorToastConsumer(this))
            } else {
                // The chosen range is cut from the copy; TrimCompleteRunnable opens the result. The
                // copy source emits its one path without completing, so only that path is taken.
                val pathRef = AtomicReference<String?>(null)
                source.take(1).flatMap(VideoTrimFunction(pathRef, startPosition, endPosition))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ }, TrimErrorConsumer(this), TrimCompleteRunnable(this, pathRef))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        player?.playWhenReady = false
    }

    override fun onDestroy() {
        framesDisposable?.dispose()
        progressDisposable?.dispose()
        player?.release()
        super.onDestroy()
    }
}
