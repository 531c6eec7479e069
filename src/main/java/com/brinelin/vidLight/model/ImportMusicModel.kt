/*
 * Immutable record of a path, a time string and an integer duration, compared by value.
 */
package com.brinelin.vidLight.model

data class ImportMusicModel(val path: String, val time: String, val duration: Int)
