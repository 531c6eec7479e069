/*
 * Parcelable filter choice with display resources, selection state and price; the parcel
 * constructor reads fields in the exact order writeToParcel writes them.
 */
package com.brinelin.vidLight.model

import android.os.Parcel
import android.os.Parcelable

data class VideoFilter(
    val filterName: String = "",
    val filterImgBg: Int = 0,
    val textBg: Int = 0,
    var isSelected: Boolean = false,
    var price: Int = 0
) : Parcelable {

    /**
     * The !! throws on a null name; writeToParcel always writes the non-null filterName.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(filterName)
        parcel.writeInt(filterImgBg)
        parcel.writeInt(textBg)
        // Booleans are stored as 1 or 0 and read back by comparing with zero.
        parcel.writeInt(if (isSelected) 1 else 0)
        parcel.writeInt(price)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VideoFilter> {
        override fun createFromParcel(parcel: Parcel): VideoFilter {
            return VideoFilter(parcel)
        }

        override fun newArray(size: Int): Array<VideoFilter?> {
            return arrayOfNulls(size)
        }
    }
}
