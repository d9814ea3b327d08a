// Stand-in for the engine's character interactions (a pairing of two scripts).
package interaction

open class Interaction(val mode: Mode) {
    enum class Mode { NONE }

    var isCancelled = false
        private set

    fun cancel() {
        isCancelled = true
    }
}

class PairInteraction(val first: Any, val second: Any, mode: Mode) : Interaction(mode)
