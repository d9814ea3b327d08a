// Stand-in for the engine's math library: random jitter.
package math

import rng.RandomSource

object Jitter {
    fun randomBetween(min: Float, max: Float): Float = min + RandomSource.random.nextFloat() * (max - min)
}
