package app.editor.ui

import androidx.recyclerview.widget.LinearSnapHelper

/**
 * Snaps the inspiration carousel so that the item nearest the centre settles in the middle.
 */
class VideoSnapHelper : LinearSnapHelper()
