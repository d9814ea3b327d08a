// Stand-in for the renderer's display object: a named node of the display tree with a colour transform.
package rs.lib.mp.pixi

import hash.NameHash

open class DisplayObject {
    var name: String = ""
    val nameHash: Int
        get() = NameHash.of(name)

    /** The container that holds this object, if any. */
    var parent: Container? = null

    /** The top container of the tree this object is in; null while it is in none. */
    val stage: Container?
        get() = generateSequence(parent) { it.parent }.lastOrNull()

    /** Whole-object colour transform: rgba multipliers, then rgba offsets. */
    private val colorTransform = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /** The live transform: writes to it show once applied. */
    fun requestColorTransform(): FloatArray = colorTransform

    fun setColorTransform(ct: FloatArray) {
        ct.copyInto(colorTransform)
    }

    /** The renderer reads the live transform, so there is nothing to push. */
    fun applyColorTransform() {}
}
