/*
 * Gives each ratio choice its width divided by height, so 16:9 is about 1.78; RATIO_ORIGIN holds
 * 0.
 */
package app.gallery

enum class AspectRatio(val ratio: Float) {
    RATIO_ORIGIN(0.0f),
    RATIO_1_1(1.0f),
    RATIO_3_4(0.75f),
    RATIO_4_3(4.0f / 3.0f),
    RATIO_4_5(4.0f / 5.0f),
    RATIO_16_9(16.0f / 9.0f),
    RATIO_9_16(9.0f / 16.0f)
}
