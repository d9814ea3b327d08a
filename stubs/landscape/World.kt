// Stand-in for the landscape's world: its timeline (actions run on the next tick) and the spines it keeps.
package landscape

import rs.lib.mp.spine.SpineObject

class World(private val stage: Stage) {
    class Timeline(ticker: Ticker) {
        private val pending = mutableListOf<() -> Unit>()

        init {
            ticker.add { _ ->
                val due = pending.toList()
                pending.clear()
                due.forEach { it() }
            }
        }

        fun postAction(action: () -> Unit) {
            pending.add(action)
        }
    }

    val timeline = Timeline(stage.ticker)

    /** Spines handed over by scenes, kept after their scene ends; their actors stand on the stage's container. */
    val persistentSpines = mutableListOf<SpineObject>()

    fun addPersistentSpine(spine: SpineObject?) {
        spine?.let { persistentSpines.add(it) }
        spine?.actor?.let { stage.container().addChild(it) }
    }
}
