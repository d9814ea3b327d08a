// Stand-in for the engine's random source: one seedable generator shared by the random helpers.
package rng

import kotlin.random.Random

object RandomSource {
    var random: Random = Random(0)
        private set

    /** The host seeds every random helper at once. */
    fun setSeed(seed: Long) {
        random = Random(seed)
    }

    /** A fresh seed drawn from the shared generator. */
    fun current(): Long = random.nextLong()
}
