/*
 * Turns an ordered list of points into a dense smoothed path. Midpoints of neighbouring points
 * give two control points per point, and each adjacent pair of points becomes a cubic Bezier
 * segment that is sampled about once every three pixels of chord length. The samples are then
 * filled in linearly, with a density that depends on smooth. Coordinates are scaled by width and
 * height only to measure distances, so the output stays in the same space as the input.
 */
package app.filter.path

import android.graphics.PointF
import kotlin.math.pow
import kotlin.math.sqrt

object PathSmoother {
    /**
     * 路径平滑，数学计算
     */
    fun smoothPoints(originPoints: ArrayList<PointF>, width: Int, height: Int, smooth: Float): ArrayList<PointF> {
        // 1. 宽或高为0时返回空列表
        if (width == 0 || height == 0) {
            return ArrayList()
        }
        // 2. 计算每个原始点的中点
        val midPoints = Array(originPoints.size
        ) { PointF() }
        // Midpoint i lies between point i and point i+1, and the modulo wraps the last point to
        // the first; with 4 points, midpoint 3 joins points 3 and 0.
        for (i in originPoints.indices) {
            val nextIndex = (i + 1) % originPoints.size
            midPoints[i].x = (originPoints[i].x + originPoints[nextIndex].x) / 2.0f
            midPoints[i].y = (originPoints[i].y + originPoints[nextIndex].y) / 2.0f
        }

        // 3. 计算控制点  t[n * 2] {PointF}
        val controlPoints = Array(originPoints.size * 2
        ) { PointF() }
        // The midpoint of the two midpoints around a point is moved onto the point, and both
        // midpoints shift by that offset. Control 2i (incoming) and 2i+1 (outgoing) then keep 0.6
        // of the distance toward them. For point (0.5,0.5) with midpoints (0.3,0.5) and (0.7,0.6),
        // the offset is (0,-0.05), so control 2i is (0.38,0.47).
        for (i in originPoints.indices) {
            val previousIndex = (i + originPoints.size - 1) % originPoints.size
            val midInMid = PointF()
            midInMid.x = (midPoints[i].x + midPoints[previousIndex].x) / 2.0f
            midInMid.y = (midPoints[i].y + midPoints[previousIndex].y) / 2.0f
            val offsetX = originPoints[i].x - midInMid.x
            val offsetY = originPoints[i].y - midInMid.y
            controlPoints[i * 2].x = midPoints[previousIndex].x + offsetX
            controlPoints[i * 2].y = midPoints[previousIndex].y + offsetY
            controlPoints[i * 2].x = originPoints[i].x + (controlPoints[i * 2].x - originPoints[i].x) * 0.6f
            controlPoints[i * 2].y = originPoints[i].y + (controlPoints[i * 2].y - originPoints[i].y) * 0.6f
            // 2i+1 is at most 2n-1, so the modulo leaves it unchanged.
            val nextIndex = (i * 2 + 1) % (originPoints.size * 2
            )
            controlPoints[nextIndex].x = midPoints[i].x + offsetX
            controlPoints[nextIndex].y = midPoints[i].y + offsetY
            controlPoints[nextIndex].x = originPoints[i].x + (controlPoints[nextIndex].x - originPoints[i].x
                    ) * 0.6f
            controlPoints[nextIndex].y = originPoints[i].y + (controlPoints[nextIndex].y - originPoints[i].y
                    ) * 0.6f

            //将第一个控制点和最后一个控点设置为起点，深拷贝
            if (i == 0 || i == originPoints.size - 1) {
                controlPoints[i * 2].x = originPoints[i].x
                controlPoints[i * 2].y = originPoints[i].y
                controlPoints[nextIndex].x = originPoints[i].x
                controlPoints[nextIndex].y = originPoints[i].y
            }
        }

        // 3. 生成贝塞尔曲线
        val total = ArrayList<PointF>()
        val b = Array(4) {
            PointF()
        }
        var t: Float
        // Only n-1 segments are built, each from point i to point i+1, so the path stays open even
        // though the index math wraps.
        for (i in 0 until originPoints.size - 1) {

            // 4组贝塞尔点
            b[0] = originPoints[i]
            b[1] = controlPoints[i * 2 + 1]
            b[2] = controlPoints[(i * 2 + 2) % (originPoints.size * 2
                    )]
            b[3] = originPoints[(i + 1) % originPoints.size]
            var x: Float
            var y: Float
            // Chord in pixels divided by three; t then steps by 1/length, so a 30 px chord gives
            // length 10 and about 11 samples.
            val length = sqrt((b[3].x * width - b[0].x * width).toDouble() *
                    (b[3].x * width - b[0].x * width) + (b[3].y * height - b[0].y * height) * (b[3].y * height - b[0].y * height)
            )
                .toFloat() / 3
            t = 1f
            // t runs down from 1 while b[0] carries the t³ weight, so each segment is sampled from
            // point i toward point i+1.
            while (t >= 0) {
                x = b[0].x * t * t * t + 3 * b[1].x * t * t * (1 - t) + 3 * b[2].x * t * (1 - t) * (1 - t) + b[3].x *
                        (1 - t) * (1 - t) * (1 - t)
                y = b[0].y * t * t * t + 3 * b[1].y * t * t * (1 - t) + 3 * b[2].y * t * (1 - t) * (1 - t) + b[3].y *
                        (1 - t) * (1 - t) * (1 - t)
                t -= 1f / length
                total.add(PointF(x, y))
            }
        }
        // 在相邻点之间按距离插值补点
        val finalList: ArrayList<PointF> = ArrayList()
        for (i in total.indices) {
            val point = total[i]
            if (i == 0) {
                finalList.add(point)
            } else {
                // Interpolation starts from the last point already added, not from the previous
                // raw sample.
                val lastPoint = finalList[finalList.size - 1]
                val distance = sqrt(
                    (point.x * width - lastPoint.x * width).toDouble().pow(2.0)
                            + (point.y * height - lastPoint.y * height).toDouble().pow(2.0)
                ).toFloat()
                // Point density grows with pixel distance: smooth 40 and 5 px give stepCount 5, adding
                // points at t 0.2, 0.4 and so on. A zero distance adds nothing.
                val stepCount = 40f / smooth * distance
                t = 1f / stepCount
                while (t <= 1) {
                    val newX = lastPoint.x + t * (point.x - lastPoint.x)
                    val newY = lastPoint.y + t * (point.y - lastPoint.y)
                    finalList.add(PointF(newX, newY))
                    t += 1f / stepCount
                }
            }
        }
        return finalList
    }
}
