// Stand-in for the engine's geometry library: an RGBA colour (components 0..1, alpha last).
package geom

class Color(r: Float, g: Float, b: Float, a: Float) {
    private val data = floatArrayOf(r, g, b, a)

    constructor(rgb: Vec3, a: Float) : this(rgb.getData()[0], rgb.getData()[1], rgb.getData()[2], a)

    fun getData(): FloatArray = data
    fun rgba(): FloatArray = data
    fun toArray(): FloatArray = data
}
