// Stand-in for the renderer's textured polyline (a rope); [free] marks a loose end.
package rs.lib.mp.pixi

import geom.Offset

class Path(val free: Boolean = false) : DisplayObject() {
    private var color = 0xffffff
    private var thickness = 1f
    private var smoothness = 0
    private var points: Array<Offset> = emptyArray()
    private var texture: Texture? = null

    fun setColor(color: Int) {
        this.color = color
    }

    fun setThickness(thickness: Float) {
        this.thickness = thickness
    }

    fun setSmoothness(smoothness: Int) {
        this.smoothness = smoothness
    }

    fun setPoints(points: Array<Offset>) {
        this.points = points
    }

    /** The live points: writes move the line. */
    fun getPoints(): Array<Offset> = points

    fun setTexture(texture: Texture) {
        this.texture = texture
    }

    /** The sum of the segment lengths. */
    fun getLength(): Float = points.toList().zipWithNext { a, b -> b.sub(a).length() }.sum()
}
