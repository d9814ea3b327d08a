// Stand-in for the renderer's textured convex polygon.
package rs.lib.mp.pixi

import geom.Offset

class Convex : DisplayObject() {
    private var color = 0xffffff
    private var points: Array<Offset> = emptyArray()
    private var uvs: Array<Offset> = emptyArray()
    private var texture: Texture? = null

    fun setColor(color: Int) {
        this.color = color
    }

    fun setPoints(points: Array<Offset>) {
        this.points = points
    }

    fun getPoints(): Array<Offset> = points

    fun setUvs(uvs: Array<Offset>) {
        this.uvs = uvs
    }

    fun setTexture(texture: Texture) {
        this.texture = texture
    }
}
