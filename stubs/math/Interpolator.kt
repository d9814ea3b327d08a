// Stand-in for the engine's math library: interpolation helpers (argument order as the callers use it).
package math

object Interpolator {
    /** Where [x] lies between [from] (0) and [to] (1), clamped; [to] may be below [from]. */
    fun inverseLerp(x: Float, from: Float, to: Float): Float = ((x - from) / (to - from)).coerceIn(0f, 1f)

    fun interpolate(x: Float, from: Float, to: Float): Float = inverseLerp(x, from, to)

    fun ramp(x: Float, from: Float, to: Float): Float = inverseLerp(x, from, to)

    /** [a] at t = 0, [b] at t = 1. */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    fun linearStep(edge0: Float, edge1: Float, x: Float): Float = inverseLerp(x, edge0, edge1)

    /** Hermite smoothing of linearStep: 0 at [edge0], 1 at [edge1]. */
    fun smoothStep(edge0: Float, edge1: Float, x: Float): Float {
        val t = linearStep(edge0, edge1, x)
        return t * t * (3f - 2f * t)
    }
}
