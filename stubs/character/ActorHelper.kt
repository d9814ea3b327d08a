// Stand-in for the engine's character helpers.
package character

import event.EventBus

object ActorHelper {
    enum class Inertia { NO_INERTIA }

    /** A lasting event of [name], open until finished on the bus. */
    fun Event(name: String): EventBus.Event = EventBus.Event(name, isLasting = true)
}
