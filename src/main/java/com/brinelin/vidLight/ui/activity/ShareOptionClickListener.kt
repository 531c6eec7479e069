/*
 * Handles the five option buttons on the share screen, choosing an action from the index given by
 * ShareActivity.initAction. Index 0 toggles playback through wasPlaying. Index 1 saves the video,
 * asking for storage permission first if needed. Indices 2 to 4 log an event and pass the project
 * file to ShareHelper with a target package name or "more".
 */
package com.brinelin.vidLight.ui.activity

import android.view.View
import app.analytics.AnalyticsLogger
import app.media.ShareHelper
import java.io.File
import kotlinx.android.synthetic.main.activity_share.*
import pub.devrel.easypermissions.EasyPermissions

/**
 * target is typed Any but cast to ShareActivity in every branch, so any other object throws
 * ClassCastException on click.
 */
class ShareOptionClickListener(private val index: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                with(target as ShareActivity) {
                    // The player gets the new state before wasPlaying flips, so the player, the
                    // flag and the button's selected state stay in step.
                    player_view?.player?.playWhenReady = !wasPlaying
                    wasPlaying = !wasPlaying;
                    v?.isSelected = wasPlaying;
                }
            }
            1 -> {
                AnalyticsLogger.logEvent("ShareInterSaveClick", HashMap())
                with(target as ShareActivity) {
                    // Without the permission, it asks with request code 10 and an empty rationale,
                    // and the save resumes in onPermissionsGranted; with it, the save starts at
                    // once.
                    if (!EasyPermissions.hasPermissions(
                            this,
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        )
                    ) {
                        EasyPermissions.requestPermissions(
                            this,
                            "",
                            10,
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        )
                    } else {
                        saveVideo()
                    }
                }
            }
            2 -> {
                AnalyticsLogger.logEvent("ShareInterFBClick", HashMap())
                with(target as ShareActivity) {
                    // Nothing is shared when projectPath is null.
                    projectPath?.let {
                        ShareHelper.shareFile(
                            this,
                            "",
                            File(it),
                            "com.facebook.katana",
                            "ShareActivity"
                        )
                    }
                }
            }
            3 -> {
                AnalyticsLogger.logEvent("ShareInterInsClick", HashMap())
                with(target as ShareActivity) {
                    projectPath?.let {
                        ShareHelper.shareFile(
                            this,
                            "",
                            File(it),
                            "com.instagram.android",
                            "ShareActivity"
                        )
                    }
                }
            }
            4 -> {
                AnalyticsLogger.logEvent("ShareInterMoreClick", HashMap())
                with(target as ShareActivity) {
                    projectPath?.let {
                        // "more" takes the place of an app package name in the call.
                        ShareHelper.shareFile(
                            this,
                            "",
                            File(it),
                            "more",
                            "ShareActivity"
                        )
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
