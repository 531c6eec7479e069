package app.ads

/**
 * One ad unit of the configured ad network, with the format it serves.
 */
data class Placement(val type: AdType, val adUnitId: String)
