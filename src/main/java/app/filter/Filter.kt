/*
 * Base for GL filters: draw takes a texture id and returns another.
 */
package app.filter

abstract class Filter {
    open fun release(){}
    abstract fun draw(textureId: Int, width: Int, height: Int): Int
    open var name: String = ""
}
