package com.brinelin.vidLight.model

/**
 * getFinalRange reads the ranges as milliseconds and duration as seconds; an unset range is 0..0.
 */
data class MusicModel(
    var id: String,
    var name: String,
    var path: String,
    var range: IntRange = 0..0,
    var timestampRange: IntRange = 0..0,
    var duration: Int = 0,
    var musicDuration: Int = 0
) {
    /**
     * Shortens [range] and [timestampRange] (in milliseconds) to fit the given limit
     * and the duration, then returns [range] converted to seconds.
     */
    fun getFinalRange(maxMs: Int): IntRange {
        // Cap is the smaller of maxMs and duration: maxMs 15000, duration 10 gives 10000.
        val rangeMax = Math.min(maxMs, duration * 1000)
        val timestampRangeDiff = timestampRange.last - timestampRange.first
        val rangeDiff = range.last - range.first
        // Span is last minus first. Span 12000 over cap 10000: range becomes first..first+10000,
        // timestampRange gets the same span.
        if (timestampRangeDiff >= rangeMax) {
            range = range.first..range.first + rangeMax
            val rangeTmpDiff = range.last - range.first
            timestampRange =
                timestampRange.first..timestampRange.first + rangeTmpDiff
        } else if (timestampRangeDiff <= rangeDiff) {
            // A timestamp span no longer than range shrinks range to it. A span between range's
            // and the cap leaves both unchanged.
            range = range.first..range.first + timestampRangeDiff
        }
        // Integer division truncates: 3500..13999 returns 3..13.
        return range.first / 1000..range.last / 1000
    }
}
