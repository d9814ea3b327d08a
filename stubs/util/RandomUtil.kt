// Stand-in for the engine's random helpers, drawn from the shared random source.
package util

import rng.RandomSource

object RandomUtil {
    /** A float in [min, max). */
    fun range(min: Float, max: Float): Float = min + RandomSource.random.nextFloat() * (max - min)
}

/** An int in [from, until). */
fun randomInt(from: Int, until: Int): Int = RandomSource.random.nextInt(from, until)
