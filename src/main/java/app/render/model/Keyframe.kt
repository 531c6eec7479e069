/*
 * Common contract for keyframes: each carries the frame it applies to.
 */
package app.render.model

interface Keyframe {
    val frameTime: Int
}
