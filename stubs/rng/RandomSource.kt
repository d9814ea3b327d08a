// Stand-in for the engine's random source: one generator shared by the random helpers.
package rng

import core.Environment
import kotlin.random.Random

object RandomSource {
    /** Seeded from the landscape's seed on first use. */
    val random: Random = Random(Environment.seed)

    /** A fresh seed drawn from the shared generator. */
    fun current(): Long = random.nextLong()
}
