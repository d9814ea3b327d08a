// Stand-in for the landscape engine's frame ticker: time passes only when the host calls tick.
package landscape

class Ticker {
    private val listeners = mutableListOf<(Long) -> Unit>()

    fun add(listener: (Long) -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: (Long) -> Unit) {
        listeners.remove(listener)
    }

    /** Calls every listener with the [ms] that passed; a listener may add or remove listeners meanwhile. */
    fun tick(ms: Long) {
        listeners.toList().forEach { it(ms) }
    }
}
