// Stand-in for the engine's random library: random ints that avoid the last [memory] results.
package rand

import rng.RandomSource

class NonRepeatingRandom(private val memory: Int) {
    private val recent = ArrayDeque<Int>()

    /** A value in 0 until [bound] other than the last [memory] ones (fewer when the bound leaves no choice). */
    fun nextInt(bound: Int): Int {
        val avoid = recent.takeLast(minOf(memory, bound - 1))
        val choices = (0 until bound).filter { it !in avoid }
        val v = choices[RandomSource.random.nextInt(choices.size)]
        recent.addLast(v)
        while (recent.size > memory) recent.removeFirst()
        return v
    }
}
