/*
 * Observes MainActivity playback LiveData, with type picking the behaviour. For type 0, true
 * rebuilds one MediaPlayer per music clip and starts or restarts the main video, and false pauses
 * through MainActivity.pauseVideo. Type 1 queues a filter undo or redo on the GL thread. Any other
 * type throws.
 */
package com.brinelin.vidLight.ui.activity

import android.media.MediaPlayer
import android.widget.ImageButton

import androidx.lifecycle.Observer

import app.media.RangeStartComparator
import app.render.task.FilterUndoTask
import app.render.task.SeekCallback

import com.brinelin.vidLight.R
import com.brinelin.vidLight.model.MusicModel
import com.brinelin.vidLight.ui.view.FXHorizontalScrollView

class PlaybackObserver<T>(val type: Int, val owner: Any) : Observer<T> {
	override fun onChanged(value: T) {
		if (type == 0) {
			val shouldPlay = value as Boolean
			if (shouldPlay) {
				val activity = owner as MainActivity
				val manager = activity.mediaPlayerManager
				// release all current players before preparing new ones
				for (i in 0 until manager.players.size) {
					manager.players[i]?.stop()
					manager.players[i]?.reset()
					manager.players[i]?.release()
					manager.players[i] = null
				}
				// Entries are stopped, released and nulled first, then the list is emptied so new
				// players start at index 0.
				manager.players.clear()
				manager.currentPlayer?.stop()
				manager.currentPlayer?.release()
				manager.currentPlayer = null
				// Players are added in range-start order; a failed track leaves a null entry, so
				// player indexes keep matching musicModels.
				manager.musicModels.sortWith(RangeStartComparator<MusicModel>())
				for (model in manager.musicModels) {
					// a track that fails to load gets a null player
					try {
						val player = MediaPlayer()
						player.setDataSource(model.path)
						player.prepare()
						manager.players.add(player)
					} catch (e: Exception) {
						manager.players.add(null)
					}
				}
				val renderer = activity.videoRender
				// A finished video restarts from 0 through SeekCallback, while an unfinished one
				// resumes in place.
				if (renderer.isFinished) {
					renderer.mainSource?.seekTo(0f, SeekCallback(renderer))
				} else {
					renderer.mainSource?.play()
				}
				renderer.isFinished = false
				// Unselected means playing here; ToolbarClickListener copies this flag into
				// isPlaying on tap, so the next tap pauses.
				activity.findViewById<ImageButton>(R.id.ib_video_controller).isSelected = false
				activity.findViewById<FXHorizontalScrollView>(R.id.scroll_duration).videoIsPlaying = true
				// Sticker selection and the delete icon are cleared while playback runs.
				activity.clearStickerSelection()
				activity.updateDeleteIcon()
			} else {
				MainActivity.pauseVideo(owner as MainActivity)
			}
		} else if (type == 1) {
			// True means redo and false means undo, as passed to FilterUndoTask.
			val redo = value as Boolean
			val renderer = (owner as MainActivity).videoRender
			renderer.glSurfaceView.queueEvent(FilterUndoTask(renderer, redo))
		} else {
			throw NullPointerException()
		}
	}
}
