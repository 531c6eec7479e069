package app.ads

/**
 * The ad formats a placement can hold.
 */
enum class AdType {
    INTERSTITIAL,
    REWARD
}
