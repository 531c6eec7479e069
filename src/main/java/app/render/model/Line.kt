/*
 * Describes one drawn stroke as a color, a point size and an ordered list of points, and makes it
 * Parcelable; the Parcel constructor and writeToParcel must keep the same field order or reading
 * will misalign.
 */
package app.render.model

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

/**
 * 代表一条线
 *
 * @property color 颜色
 * @property pointSize 尺寸
 * @property pointList 点集合
 */
data class Line(
    var color: Int,
    var pointSize: Float,
    var pointList: ArrayList<PointF>,
) : Parcelable {
    /**
     * Reads in writeToParcel's order: color, size, point count, then that many PointF entries; a
     * count of zero yields an empty list.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readFloat(),
        arrayListOf<PointF>().apply {
            repeat(parcel.readInt()) {
                add(parcel.readParcelable<PointF>(Line::class.java.classLoader) as PointF)
            }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(color)
        parcel.writeFloat(pointSize)
        parcel.writeInt(pointList.size)
        pointList.forEach {
            parcel.writeParcelable(it, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Line> {
        override fun createFromParcel(parcel: Parcel): Line {
            return Line(parcel)
        }

        override fun newArray(size: Int): Array<Line?> {
            return arrayOfNulls(size)
        }
    }
}
