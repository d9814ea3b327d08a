// Stand-in for the engine's colour library. A colour transform is a FloatArray(8):
// red, green, blue, alpha multipliers, then red, green, blue, alpha offsets.
package color

import geom.Color

object ColorTransformUtil {
    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    /** Copies [src] into [dst] and returns [dst]. */
    fun copy(src: FloatArray, dst: FloatArray): FloatArray = src.copyInto(dst)

    /** A copy of [ct] with its multipliers scaled by the colour's r, g, b and a. */
    fun tint(ct: FloatArray, color: Color): FloatArray {
        val out = ct.copyOf()
        for (i in 0 until 4) out[i] *= color.getData()[i]
        return out
    }

    fun multiply(ct: FloatArray, color: Color): FloatArray = tint(ct, color)

    /** [a] at t = 0, [b] at t = 1, entry by entry. */
    fun mix(a: FloatArray, b: FloatArray, t: Float): FloatArray = FloatArray(a.size) { a[it] + (b[it] - a[it]) * t }

    /** Identity with alpha multiplier [a] (0 or below hides). */
    fun alphaTransform(a: Float): FloatArray = floatArrayOf(1f, 1f, 1f, a, 0f, 0f, 0f, 0f)
}

fun alpha(a: Float): FloatArray = ColorTransformUtil.alphaTransform(a)

/** Identity with red, green and blue multipliers [v]. */
fun tint(v: Float): FloatArray = floatArrayOf(v, v, v, 1f, 0f, 0f, 0f, 0f)
