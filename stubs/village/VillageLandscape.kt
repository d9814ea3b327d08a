// Stand-in for the village landscape: waypoints, house door, bench, well, chickens, horse and partner.
package village

import geom.Offset
import landscape.LandscapeContext
import landscape.LandscapeModel
import landscape.LandscapeView
import rs.lib.mp.pixi.Container
import sound.SoundManager
import spine.Actor

class VillageLandscape(private val view: LandscapeView, region: VillageLook.Region) {
    companion object {
        const val WIDTH = 2000f

        /** The house's depth; a figure drawn in front of the house sits above it. */
        fun getHousePseudoZ(): Float = 100f
    }

    /** The bench at node 34; [seatX] is the seat's x offset from that node. */
    class Bench(private val seatX: Float) {
        @Suppress("UNUSED_PARAMETER")
        fun seatX(actor: Actor): Float = seatX
    }

    private val graph = Graph()
    private val look = VillageLook(region)
    private val bench = Bench(0f)
    private val chickens = Flock()
    private val horseScene = HorseScene(view, chickens)
    private val door = Actor(view).also { it.name = "door" }
    private val partner = Actor(view).also { it.name = "partner" }
    private val well = Actor(view).also { it.name = "well_spn" }
    var isDisposed = false

    /** Records the sounds played, for the host to print. */
    val soundManager = SoundManager()
    private val resourcePath = "assets/village"

    /** How often the scenes released their resources. */
    var releaseCount = 0

    val context: LandscapeContext
        get() = view.getLandscapeContext()

    init {
        listOf(door, partner, well).forEach { view.getStage().container().addChild(it) }
        PartnerScript(partner, view.eventBus)
    }

    fun getContainer(): Container = view.getStage().container()

    fun getResourcePath(): String = resourcePath

    fun releaseResources() {
        releaseCount++
    }

    fun model(): LandscapeModel = view.getModel()

    /** The ground is flat: a point on it is the point itself. */
    fun snapToGround(point: Offset): Offset = point.copy()

    fun getGraph(): Graph = graph

    fun getSpot(n: Int): Graph.Node = graph.getNode(n)

    fun bench(): Bench = bench

    fun benchObstacle(): Bench = bench

    fun getLook(): VillageLook = look

    fun getDoor(): Actor = door

    /** The door actor, as the scenes' host calls it. */
    val spineHub: Actor
        get() = door

    fun getPartner(): Actor = partner

    fun getChickens(): Flock = chickens

    fun getHorseScene(): HorseScene = horseScene

    fun getView(): LandscapeView = view
}
