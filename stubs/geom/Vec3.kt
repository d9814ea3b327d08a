// Stand-in for the engine's geometry library: a 3-component vector (also an RGB triple).
package geom

class Vec3(x: Float, y: Float, z: Float) {
    private val data = floatArrayOf(x, y, z)

    constructor(v: Float) : this(v, v, v)

    fun getData(): FloatArray = data
}
