// Stand-in for the engine's event bus: one per landscape; named events, some lasting until finished.
package event

import village.ActorScript

class EventBus {
    /** A named event; a lasting one stays open on the bus until [finish] (or [cancel]) with its name. */
    open class Event(
        val name: String,
        val sender: ActorScript? = null,
        val value: Int = 0,
        val isLasting: Boolean = false
    ) {
        val label: String get() = name

        @get:JvmName("typeName")
        val type: String get() = name

        fun name(): String = name
        fun type(): String = name
        fun getType(): String = name

        override fun toString(): String = if (isLasting) "$name (lasting)" else name
    }

    interface EventListener<T> {
        fun onEvent(event: T)
    }

    /** A listener and the event name it wants, or null for every event. */
    private class Entry(val name: String?, val listener: EventListener<in Event>)

    private val entries = mutableListOf<Entry>()
    private val open = mutableListOf<Event>()
    private val observers = mutableListOf<(String, Event) -> Unit>()

    fun addListener(name: String, listener: EventListener<in Event>) {
        entries.add(Entry(name, listener))
    }

    /** Receives every event. */
    fun addListener(listener: EventListener<in Event>) {
        entries.add(Entry(null, listener))
    }

    fun subscribe(name: String, listener: EventListener<in Event>) = addListener(name, listener)
    fun listenTo(name: String, listener: EventListener<in Event>) = addListener(name, listener)
    fun registerListener(listener: EventListener<in Event>) = addListener(listener)

    /** Removes every registration of [listener]. */
    fun removeListener(listener: EventListener<*>) {
        entries.removeAll { it.listener === listener }
    }

    fun unsubscribe(listener: EventListener<*>) = removeListener(listener)

    /** Lets the host see every post, finish and cancel ("post", "finish", "cancel"). */
    fun observe(observer: (String, Event) -> Unit) {
        observers.add(observer)
    }

    /** Whether a lasting event of [name] is open. */
    fun isOpen(name: String): Boolean = open.any { it.name == name }

    /** Delivers [event] once to each listener of its name or of every event; a lasting one stays open. */
    fun post(event: Event) {
        if (event.isLasting) open.add(event)
        observers.toList().forEach { it("post", event) }
        entries.filter { it.name == null || it.name == event.name }.distinctBy { it.listener }
            .forEach { if (it in entries) it.listener.onEvent(event) }
    }

    /** Ends the open lasting event of [name], if any. */
    fun finish(name: String) = close(name, "finish")

    fun cancel(name: String) = close(name, "cancel")

    private fun close(name: String, how: String) {
        val event = open.firstOrNull { it.name == name } ?: return
        open.remove(event)
        observers.toList().forEach { it(how, event) }
    }
}
