// Stand-in for the engine's geometry library: a 2D point or vector backed by a live float array.
package geom

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Offset(x: Float, y: Float) {
    private val data = floatArrayOf(x, y)

    constructor(x: Float) : this(x, 0f)
    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())

    var x: Float
        get() = data[0]
        set(value) { data[0] = value }
    var y: Float
        get() = data[1]
        set(value) { data[1] = value }

    /** The live backing array: writes move the point. */
    val values: FloatArray get() = data
    fun getData(): FloatArray = data
    fun toArray(): FloatArray = data
    fun array(): FloatArray = data
    fun getCoords(): FloatArray = data
    fun coords(): FloatArray = data

    operator fun get(i: Int): Float = data[i]

    fun copy(): Offset = Offset(x, y)
    fun add(o: Offset): Offset = Offset(x + o.x, y + o.y)
    fun sub(o: Offset): Offset = Offset(x - o.x, y - o.y)
    fun subtract(o: Offset): Offset = sub(o)
    fun mul(f: Float): Offset = Offset(x * f, y * f)
    fun scale(f: Float): Offset = mul(f)
    operator fun plus(o: Offset): Offset = add(o)
    operator fun minus(o: Offset): Offset = sub(o)
    operator fun times(f: Float): Offset = mul(f)

    fun length(): Float = sqrt(x * x + y * y)

    fun normalize(): Offset {
        val l = length()
        return if (l == 0f) copy() else mul(1f / l)
    }

    /** Rotates about the origin by [degrees]. */
    fun rotate(degrees: Float): Offset {
        val r = Math.toRadians(degrees.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        return Offset(x * c - y * s, x * s + y * c)
    }

    override fun toString(): String = "($x, $y)"
}
