// Stand-in for the renderer's container: a display object holding children.
package rs.lib.mp.pixi

open class Container : DisplayObject() {
    val children = ArrayList<DisplayObject>()

    fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        children.add(child)
        child.parent = this
    }

    fun removeChild(child: DisplayObject) {
        if (children.remove(child)) {
            child.parent = null
        }
    }
}
