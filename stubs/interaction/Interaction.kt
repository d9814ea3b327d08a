// Stand-in for the engine's character interactions (a pairing of two scripts).
package interaction

open class Interaction(val mode: Mode) {
    enum class Mode { NONE }

    var isCancelled = false
        private set

    /** Called every frame of the scene that holds it; the stand-in pairing has nothing to advance. */
    fun update() {}

    fun cancel() {
        isCancelled = true
    }
}

class PairInteraction(val first: Any, val second: Any, mode: Mode) : Interaction(mode)
