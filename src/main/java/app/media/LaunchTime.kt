/*
 * Adds a launchTime extension property on PreferenceStoreImpl, delegated to a "launchTime"
 * preference defaulting to 0.
 */
package app.media

val launchTimeDelegate = ObservedLongPreference("launchTime", 0L)
var PreferenceStoreImpl.launchTime by launchTimeDelegate
