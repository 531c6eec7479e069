/*
 * Declares the app's preference entries, each a key with a default, and exposes them as extension
 * properties on PreferenceStoreImpl. Boolean properties pass reads and writes straight through
 * their delegate's getValue and setValue. The set and string properties read through getValue with
 * the read callback enabled. Their setters read the old value with that callback skipped, store
 * the new value under the delegate's key, and then pass the old and new values to the write
 * callback.
 */
package app.media

val isVipPref = BooleanPreference("isVip", false)
val isFirstLaunchPref = BooleanPreference("isFirstLaunch", true)
/**
 * Default is an empty set, so a missing entry reads as no favourites rather than null.
 */
val favoritePref = SetPreferenceWithWriter("favorite", mutableSetOf())
val appScorePref = BooleanPreference("isAppScore", false)
val importMusicPref = StringPreferenceDelegate("importMusic", "")
val removeWatermarkTipsPref = BooleanPreference("showRemoveWatermarkTips", true)

var PreferenceStoreImpl.isVip: Boolean
    get() = isVipPref.getValue(this, PreferenceStoreImpl::isVip)
    set(value) {
        isVipPref.setValue(this, PreferenceStoreImpl::isVip, value)
    }
var PreferenceStoreImpl.isFirstLaunch: Boolean
    get() = isFirstLaunchPref.getValue(this, PreferenceStoreImpl::isFirstLaunch)
    set(value) {
        isFirstLaunchPref.setValue(this, PreferenceStoreImpl::isFirstLaunch, value)
    }
var PreferenceStoreImpl.favoriteEffectList: Set<String>
    get() = favoritePref.getValue(this, PreferenceStoreImpl::favoriteEffectList, false)
    set(value) {
        // Read the previous value without triggering the read callback, then store and notify.
        val oldValue = favoritePref.getValue(this, PreferenceStoreImpl::favoriteEffectList, true)
        // Written directly under the delegate's key, because the set delegate has no setValue of
        // its own.
        putStringSet(favoritePref.key, value)
        // Called after the write, so a callback that reads the store through thisRef gets the new
        // set.
        favoritePref.onWriteValue(this, oldValue, value)
    }

var PreferenceStoreImpl.isAppScore: Boolean
    get() = appScorePref.getValue(this, PreferenceStoreImpl::isAppScore)
    set(value) {
        appScorePref.setValue(this, PreferenceStoreImpl::isAppScore, value)
    }
var PreferenceStoreImpl.importMusicList: String
    get() = importMusicPref.getValue(this, PreferenceStoreImpl::importMusicList, false)
    set(value) {
        // Stored under the same key the getter reads, then the write callback gets both values.
        val oldValue = importMusicPref.getValue(this, PreferenceStoreImpl::importMusicList, true)
        putString(importMusicPref.key, value)
        importMusicPref.onWriteValue(this, oldValue, value)
    }


var PreferenceStoreImpl.showRemoveWatermarkTips: Boolean
    get() = removeWatermarkTipsPref.getValue(this, PreferenceStoreImpl::showRemoveWatermarkTips)
    set(value) {
        removeWatermarkTipsPref.setValue(this, PreferenceStoreImpl::showRemoveWatermarkTips, value)
    }
