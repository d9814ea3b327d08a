// Stand-in for the engine's random library: picks one value with probability proportional to its weight.
package rand

import rng.RandomSource

class WeightedChoice<T>(private val items: Array<Pair<Float, T>>) {
    fun pick(): T {
        var r = RandomSource.random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for (item in items) {
            r -= item.first
            if (r < 0f) return item.second
        }
        return items.last { it.first > 0f }.second
    }
}
