/*
 * Pairs a video's content Uri with its duration as an Int.
 */
package com.brinelin.vidLight.model

import android.net.Uri

data class VideoDurationInfo(
    val uri: Uri,
    val duration: Int,
)
