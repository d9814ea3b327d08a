// Stand-in for the landscape engine's signal: listeners called on dispatch.
package landscape

open class Signal<T> {
    private val listeners = mutableListOf<(T) -> Unit>()

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun remove(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    fun dispatch(value: T) {
        listeners.toList().forEach { it(value) }
    }
}
