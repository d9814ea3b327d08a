// Stand-in for the engine's colour library: time curves for glows, each in [1 - depth, 1].
package color

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

object CurveUtil {
    /** A smooth beat: [perMinute] beats a minute at time [t] seconds. */
    fun pulse(t: Float, perMinute: Float, depth: Float): Float =
        1f - depth * (0.5f + 0.5f * cos(2f * PI.toFloat() * t * perMinute / 60f))

    /** A sawtooth: rises from 1 - depth to 1 [perMinute] times a minute. */
    fun ramp(t: Float, perMinute: Float, depth: Float): Float {
        val p = t * perMinute / 60f
        return 1f - depth + depth * (p - floor(p))
    }

    /** Steady random-looking steps, [perSecond] a second. */
    fun flicker(t: Float, perSecond: Float, depth: Float): Float {
        val step = floor(t * perSecond)
        val n = sin(step * 12.9898f) * 43758.547f
        return 1f - depth * (n - floor(n))
    }

    /** Smoothstep of [x] clamped to 0..1. */
    fun smooth(x: Float): Float {
        val t = x.coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }
}
