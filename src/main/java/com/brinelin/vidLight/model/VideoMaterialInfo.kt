/*
 * Carries a picked media item (a video flag, its content Uri and a duration) between Android
 * components as a Parcelable.
 */
package com.brinelin.vidLight.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class VideoMaterialInfo(
    val isVideo: Boolean,
    val uri: Uri,
    val videoDuration: Int = 0
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoMaterialInfo> {
            // Reads the fields in the order writeToParcel writes them: the flag as an int where
            // any nonzero value is true, then the Uri, which must be present or the !! throws.
            override fun createFromParcel(source: Parcel) =
                VideoMaterialInfo(
                    source.readInt() != 0,
                    source.readParcelable<Uri>(VideoMaterialInfo::class.java.classLoader)!!,
                    source.readInt()
                )

            override fun newArray(size: Int): Array<VideoMaterialInfo?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeInt((if (isVideo) 1 else 0))
        writeParcelable(uri, flags)
        writeInt(videoDuration)
    }
}
