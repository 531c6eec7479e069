/*
 * Drives the trim screen from ExoPlayer state changes. On the first READY it extracts seven
 * thumbnails off the main thread, sizing each to cover one slot of the trim bar, and fills in the
 * duration views. On every READY it starts or stops a 10 ms progress ticker according to
 * playWhenReady, and on ENDED it pauses and rewinds to the trim start. Shared state lives on the
 * activity (trimBarReady, startPosition, endPosition and the two disposables), and this listener
 * reads and replaces it.
 */
package app.callbacks

import android.media.MediaMetadataRetriever
import android.widget.TextView
import app.analytics.AnalyticsLogger
import app.analytics.trimPlayClick
import app.media.AppUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.ui.activity.TrimmerActivity
import com.brinelin.vidLight.ui.view.CutoutDurationView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class TrimmerPlayerListener(
    private val activity: TrimmerActivity,
    private val player: SimpleExoPlayer
) : Player.EventListener {
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // States other than READY and ENDED, such as buffering, leave the ticker and the views as
        // they are.
        when (playbackState) {
            Player.STATE_READY -> {
                // trimBarReady is set at the end of this block, so thumbnails and durations are
                // built only on the first READY, not on every later play or pause.
                if (!activity.trimBarReady) {
                    val endPosition = player.duration.toInt()
                    // 配置缩略图加载
                    val retriever = MediaMetadataRetriever().also {
                        // The retriever is opened here on the calling thread, before the
                        // extraction stream is created.
                        it.setDataSource(activity, activity.videoUri)
                    }

                    // 计算缩略图帧间隔与尺寸
                    val totalFrames = 7
                    // Integer division drops the remainder. For example, a 10,000 ms clip gives a
                    // frameInterval of 1,428 ms.
                    val frameInterval = endPosition / totalFrames
                    // Each of the seven slots gets an equal, rounded-down share of the bar. For
                    // example, a 700 px bar gives 100 px slots.
                    val itemWidth = activity.findViewById<CutoutDurationView>(R.id.cutout_duration_view).trimmerBarWidth / totalFrames
                    val itemHeight = activity.findViewById<CutoutDurationView>(R.id.cutout_duration_view).trimmerBarHeight

                    var frameWidth = 0
                    var frameHeight = 0
                    var offsetX = 0

                    val videoAspectRatio = activity.aspectRatio
                    // Width over height of one slot. For example, a 100 x 50 px slot gives 2.0.
                    val containerAspectRatio = itemWidth.toFloat() / itemHeight.toFloat()

                    // The frame is scaled to cover the slot and keeps the video's ratio. For
                    // example, with a 100 x 50 slot, a 2.4 video gives a 120 x 50 frame with
                    // offsetX 10, which is half the extra width. A 16:9 video (1.78) takes the
                    // else branch and gives a 100 x 56 frame.
                    when {
                        videoAspectRatio > containerAspectRatio -> {
                            // 视频更宽，以高度为准
                            frameWidth = (itemHeight * videoAspectRatio).toInt()
                            frameHeight = itemHeight
                            offsetX = (frameWidth - itemWidth) / 2
                        }
                        else -> {
                            // 视频更高或比例相同，以宽度为准
                            frameWidth = itemWidth
                            // aspectRatio must be positive here, because it is a divisor.
                            frameHeight = (itemWidth / videoAspectRatio).toInt()
                            offsetX = (frameHeight - itemHeight) / 2
                        }
                    }

                    // Kept in framesDisposable so the activity can cancel extraction. The
                    // retriever opened above is released in the chained call.
                    activity.framesDisposable = Observable.create(
                        FrameExtractSource(activity, retriever, frameInterval, frameWidth, frameHeight, itemWidth, itemHeight, offsetX)
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(ReleaseRetrieverAction(retriever)) // 释放资源
                        .subscribe(
                            ThumbnailConsumer(activity),
                            ErrorLogConsumer
                        )

                    // 设置初始播放位置和持续时间
                    activity.findViewById<PlayerView>(R.id.player_view).player?.seekTo(0L)

                    // endPosition starts at the full length, so the trim range first covers the
                    // whole clip. The play branch below compares against it.
                    activity.endPosition = player.duration
                    activity.findViewById<CutoutDurationView>(R.id.cutout_duration_view).apply {
                        // durationMs is set before invalidate, so the redraw uses the new length.
                        this.durationMs = player.duration
                        invalidate()
                    }

                    // The current-time label starts at zero to match the seek to the start just
                    // above.
                    activity.findViewById<TextView>(R.id.tv_total_duration).text = AppUtils.formatDuration(player.duration.toInt())
                    activity.findViewById<TextView>(R.id.tv_current_duration).text = AppUtils.formatDuration(0)

                    activity.trimBarReady = true
                }

                // 播放/暂停控制
                if (playWhenReady) {
                    // This runs on every READY that has playWhenReady set, which includes a resume
                    // after buffering as well as a tap.
                    AnalyticsLogger.trimPlayClick()
                    // 播放前检查起始位置，必要时重新定位到起始点
                    val position = player.currentPosition
                    // Playback that would start at or past the trim end restarts from the trim
                    // start. For example, with an end of 8,000 ms and a position of 8,010 ms, it
                    // seeks to startPosition and moves the bar's pointer to match.
                    if (position >= activity.endPosition.toInt()) {
                        player.seekTo(activity.startPosition)
                        activity.findViewById<CutoutDurationView>(R.id.cutout_duration_view).setPointerLocation(activity.startPosition.toFloat())
                    }

                    // 更新进度指示器
                    activity.endDragging = false
                    // Kept in progressDisposable so the pause branch below can stop these progress
                    // updates; a ticker left from an earlier READY is stopped first.
                    activity.progressDisposable?.dispose()
                    // Ticks every 10 ms, and each tick runs PlayerProgressConsumer on the main
                    // thread.
                    activity.progressDisposable = Observable.interval(10L, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            PlayerProgressConsumer(activity)
                        )
                } else {
                    // The field is also cleared, so a later play finds no stale ticker to dispose.
                    activity.progressDisposable?.dispose()
                    activity.progressDisposable = null
                }
            }
            // ENDED means the clip's real end was reached. The player is paused and rewound to the
            // trim start, and the pointer is moved to match, ready for the next play.
            Player.STATE_ENDED -> {
                // 播放结束时重新定位到起始点并暂停
                activity.findViewById<PlayerView>(R.id.player_view).player?.playWhenReady = false
                activity.findViewById<PlayerView>(R.id.player_view).player?.seekTo(activity.startPosition)
                activity.findViewById<CutoutDurationView>(R.id.cutout_duration_view).setPointerLocation(activity.startPosition.toFloat())
            }
        }
    }
}
