/*
 * Shared shape of render layers: a frame range and an identifying uniqueId.
 */
package app.render.model

interface RenderModel {
    var range: IntRange

    val uniqueId: String
}
