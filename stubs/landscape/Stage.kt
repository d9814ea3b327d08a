// Stand-in for the landscape engine's stage: ticker, display container, main actor, placer and waypoint lists.
package landscape

import rs.lib.mp.pixi.Container
import spine.Actor

class Stage(private val view: LandscapeView) {
    /** Places a scene's figure along waypoints; the stand-in keeps the waypoints as given. */
    class Placer {
        fun place(nodes: List<Int>): List<Int> = nodes.toList()
    }

    val ticker = Ticker()
    private val container = Container()
    private val placer = Placer()
    private val mainActor by lazy { Actor(view).also { it.name = "main" } }
    var isDisposed = false
    val disposed: Boolean
        get() = isDisposed

    fun container(): Container = container

    fun getRootGroup(): Container = container

    val root: Container
        get() = container

    fun light(): Lighting = view.getLighting()

    fun placer(): Placer = placer

    fun mainActor(): Actor = mainActor

    fun daytimePoints(): List<Int> = listOf(24, 5, 0, 23, 1, 21, 22)

    fun nighttimePoints(): List<Int> = listOf(24, 5, 22)
}
