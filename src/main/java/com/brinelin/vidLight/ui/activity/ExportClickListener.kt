/*
 * Runs the video export when the export view is tapped. It logs the sticker and canvas choices,
 * stops preview playback and shows a full-screen progress dialog that cannot be cancelled. It then
 * builds an ordered list of audio segments covering the whole timeline and sizes the output from
 * the render rect and the source video. A VideoEncoder is set up with MusicMixTask as its
 * listener, and RenderSetupTask and RecordTask are posted to the encoder's handler. A shared
 * PublishSubject carries progress to a subscriber, which dismisses the dialog when the export ends
 * and hands both file paths to ShareFileAction on success.
 */
package com.brinelin.vidLight.ui.activity

import android.opengl.EGL14
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog

import app.analytics.AnalyticsLogger
import app.callbacks.DialogDismissAction
import app.callbacks.NoopIntegerConsumer
import app.callbacks.RecordErrorConsumer
import app.callbacks.ShareFileAction
import app.media.RangeStartComparator
import app.media.AppConfig
import app.encode.VideoEncoder
import app.render.task.MusicMixTask
import app.render.task.RecordTask
import app.render.task.RecordTaskRunner
import app.render.EffectManager
import app.render.model.RenderModel
import app.render.task.RenderSetupTask
import app.video.source.VideoSource
import com.blankj.utilcode.util.FileUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.MusicModel
import com.brinelin.vidLight.ui.view.FXHorizontalScrollView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class ExportClickListener : View.OnClickListener {
	val exportView: View
	val delayMillis: Long
	val activity: MainActivity

	constructor(exportView: View, delayMillis: Long, activity: MainActivity) {
		this.exportView = exportView
		this.delayMillis = delayMillis
		this.activity = activity
	}

	override fun onClick(v: View?) {
		// Blocks repeat exports while this one starts; re-enabled after delayMillis at the end of
		// onClick.
		exportView.isClickable = false
		val reportName = activity.stickerFragment.stickerNameSet
		val canvasName =
			activity.viewModel.aspectRatio.value?.name ?: "unknown"
		val eventParams = HashMap<String, Any>()
		eventParams["StickerName"] = reportName
		eventParams["CanvasName"] = canvasName
		AnalyticsLogger.logEvent("EditInterfaceExportClick", eventParams)
		// The timeline is marked as not playing and music players are closed, so preview audio
		// stops before export.
		activity.findViewById<FXHorizontalScrollView>(R.id.scroll_duration).videoIsPlaying =
			false
		activity.mediaPlayerManager.close()
		val view = LayoutInflater.from(activity).inflate(R.layout.dialog_export_progress, null)
		val dialog = AlertDialog.Builder(activity).create()
		// The dialog can't be dismissed by the user; only the doFinally action below closes it.
		dialog.setCanceledOnTouchOutside(false)
		dialog.setCancelable(false)
		dialog.show()
		dialog.window?.setBackgroundDrawableResource(R.color.export_progress_bg)
		dialog.window?.decorView?.setPadding(0, 0, 0, 0)
		val params = dialog.window?.attributes
		if (params != null) {
			// MATCH_PARENT on both sides, so the dialog fills the window.
			params.width = WindowManager.LayoutParams.MATCH_PARENT
		}
		if (params != null) {
			params.height = WindowManager.LayoutParams.MATCH_PARENT
		}
		// Writing the changed attributes back is what applies the MATCH_PARENT size to the window.
		dialog.window?.attributes = params
		dialog.setContentView(view)
		val renderer = activity.videoRender
		val projectName =
			activity.viewModel.videoPath
		val duration =
			activity.viewModel.getVideoInfo().duration
		val models = activity.mediaPlayerManager.musicModels
		// Segments are built from clips in range-start order, so gaps are computed between
		// neighbours on the timeline.
		models.sortWith(RangeStartComparator<MusicModel>())
		// split the timeline into music clips and original-audio gaps between them
		val musicModels = mutableListOf<MusicModel>()
		// Example with duration 10000 and clips 2000..5000 and 7000..9000: the result is gap
		// 0..2000, clip, gap 5000..7000, clip, gap 9000..10000. Each gap is a MusicModel on
		// projectName.
		models.forEachIndexed { index, model ->
			if (index == 0) {
				if (model.range.first > 0) {
					val range =
						IntRange(0, model.range.first)
					val subModel = MusicModel("1","default",projectName, range, range)
					musicModels.add(subModel)
				}
				musicModels.add(model.copy())
				if (model.range.last < duration) {
					// A single clip is both first and last, so its tail gap runs to the video
					// duration rather than to a next clip.
					if (models.size == 1) {
						val range = IntRange(model.range.last, duration)
						val subModel =
							MusicModel("1","default",projectName, range, range)
						musicModels.add(subModel)
					} else {
						val range = IntRange(
							model.range.last,
							models[index + 1].range.first
						)
						val subModel =
							MusicModel("1","default",projectName, range, range)
						musicModels.add(subModel)
					}
				}
			} else if (index == models.size - 1) {
				musicModels.add(model.copy())
				if (model.range.last < duration) {
					val range = IntRange(model.range.last, duration)
					val subModel = MusicModel("1","default",projectName, range, range)
					musicModels.add(subModel)
				}
			} else {
				musicModels.add(model.copy())
				if (model.range.last < models[index + 1].range.first) {
					val range = IntRange(
						model.range.last,
						models[index + 1].range.first
					)
					val subModel = MusicModel("1","default",projectName, range, range)
					musicModels.add(subModel)
				}
			}
		}
		// With no music clips, one segment from the project video covers the full duration.
		if (musicModels.isEmpty()) {
			val range = IntRange(0, duration)
			val subModel = MusicModel("1","default",projectName, range, range)
			musicModels.add(subModel)
		}
		val showAds = activity.adsEnabled
		// Preview is paused, marked released and its frame timer disposed, so the preview stops
		// drawing before the encoder takes over.
		renderer.pausePlayer()
		renderer.released = true
		renderer.frameTimer?.let {
			if (!it.isDisposed) {
				it.dispose()
			}
		}
		var w = renderer.transform.rect.width()
		var h = renderer.transform.rect.height()
		// Float division keeps the aspect ratio; for example, a 1000x500 rect gives 2.0.
		val ratio = w / h.toFloat()
		var progressWidth = 1f
		val mWidth = renderer.videoInfo.size.width
		val mHeight = renderer.videoInfo.size.height
		// Sources larger than 1080x1920 keep the render rect size with progressWidth 1.
		if (mWidth > 1080 && mHeight > 1920) {
			//do nothing
		} else if (mWidth > mHeight) {
			// Landscape example: a 1920x1080 source with a 1000x500 rect gives w 2160, h 1080,
			// progressWidth 1080/500 = 2.16.
			w = (mHeight * ratio).toInt()
			h = mHeight
			progressWidth = mHeight.toFloat() / renderer.transform.rect.height()
		} else {
			// Portrait example: a 720x1280 source with a 540x960 rect (ratio 0.5625) gives w 720,
			// h 1280, progressWidth 720/540 ≈ 1.33.
			w = mWidth
			h = (mWidth / ratio).toInt()
			progressWidth = w.toFloat() / renderer.transform.rect.width()
		}
		// One subject is fed by MusicMixTask and RecordTask and observed by the subscriber below.
		val progress = PublishSubject.create<Int>()

		// The encoder writes to temp.mp4. The final file is named by the current time in
		// milliseconds under my_project, so exports don't overwrite each other.
		val srcPath = AppConfig.getFilePath("temp.mp4")
		val newPath = AppConfig.getFilePath("my_project") + File.separator + System.currentTimeMillis() + ".mp4"
		FileUtils.createOrExistsFile(srcPath)
		FileUtils.createOrExistsFile(newPath)
		val encoder = VideoEncoder()
		// Encoding uses the computed size, the source bit rate and the current EGL context.
		encoder.configure(VideoEncoder.EncoderConfig(File(srcPath), w, h, renderer.videoInfo.bitRate, EGL14.eglGetCurrentContext()))
		encoder.listener = MusicMixTask(renderer, musicModels, srcPath, newPath, progress)
		val previewWndLayer = AtomicReference<VideoSource?>()
		val mosaicCalculateLayer = AtomicReference<EffectManager?>()
		// Setup and recording share one handler, so setup runs first; the holders carry the layers
		// between them.
		encoder.handler?.postDelayed(RenderSetupTask(renderer, w, h, mosaicCalculateLayer, encoder, previewWndLayer, showAds, progressWidth), 0L)

		// Counter shared with RecordTask; it starts at zero for this export.
		val time = AtomicInteger(0)
		// The model list is copied before renderModelSourceList is cleared and handed to RecordTask as
		// restore.
		val restore = renderer.modelList.clone() as ArrayList<RenderModel>
		renderer.renderModelSourceList.clear()
		val recordTask = RecordTask(renderer, previewWndLayer, time, progress, mosaicCalculateLayer, restore, progressWidth, encoder)
		// Posted after the setup task on the same handler, so it sees the layers setup stored.
		encoder.handler?.postDelayed(RecordTaskRunner(recordTask), 0L)

		// Passed to ShareFileAction on completion: the final path first, then the temporary
		// encoder output.
		val success = Pair(newPath, srcPath)
		val backgroundThread = activity.buildCompletable()
		// Progress values are ignored. An error goes to RecordErrorConsumer, completion of both
		// sources runs ShareFileAction, and either way the dialog is dismissed on the main thread.
		progress.mergeWith(backgroundThread)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.doFinally(DialogDismissAction(dialog))
			.subscribe(NoopIntegerConsumer, RecordErrorConsumer(activity), ShareFileAction(activity, success))
		exportView.postDelayed({
			exportView.isClickable = true
		}, delayMillis)

	}
}
