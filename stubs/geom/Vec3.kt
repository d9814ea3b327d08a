// Stand-in for the engine's geometry library: a 3-component vector (a velocity, or an RGB triple).
package geom

import kotlin.math.sqrt

class Vec3(x: Float, y: Float, z: Float) {
    private val data = floatArrayOf(x, y, z)

    constructor(v: Float) : this(v, v, v)

    /** The live backing array: writes change the vector. */
    val values: FloatArray get() = data
    fun getData(): FloatArray = data
    fun getComponents(): FloatArray = data
    fun floats(): FloatArray = data

    /** The vector's length. */
    fun speed(): Float = sqrt(data[0] * data[0] + data[1] * data[1] + data[2] * data[2])
}
