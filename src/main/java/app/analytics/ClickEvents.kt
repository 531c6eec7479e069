package app.analytics

/**
 * Button clicks of the settings, trimmer and editor screens, logged without parameters.
 */
fun AnalyticsLogger.settingUpgradeClick() {
    logEvent("SettingUpgradeClick")
}

fun AnalyticsLogger.settingShareClick() {
    logEvent("SettingShareClick")
}

fun AnalyticsLogger.settingSuggestionClick() {
    logEvent("SettingSuggestionClick")
}

fun AnalyticsLogger.settingRateClick() {
    logEvent("SettingRateClick")
}

fun AnalyticsLogger.trimPlayClick() {
    logEvent("TrimPlayClick")
}

fun AnalyticsLogger.projectEditButtonClick() {
    logEvent("ProjectEditButtonClick")
}
