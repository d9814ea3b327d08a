/*
 * Runs a chase in which grandpa and the stage's main actor, the pig, cross the landscape from one
 * edge. Entering picks a side, places grandpa off that edge and queues a move to the point at the
 * far end. Every update then keeps the pig 200 units from grandpa along x, on the side set by his
 * facing, and plays a pig sound whenever the elapsed time passes the next scheduled sound time.
 */
package app.grandpa

import action.AnimationTask
import action.DelayAction
import action.LookAction
import geom.Offset
import kotlin.random.Random
import motion.Direction
import rs.lib.mp.spine.SpineObject
import spine.Actor
import rand.NonRepeatingRandom

class PigPursuitScene: GrandpaScene {

    constructor(controller: VillageHorseController, actor: Actor) : super("grandpa_pig_pursuit", controller, actor, 0) {
        setPlacement(stage().placer().place(points))
        positionOffset.array()[1] = -30f
    }

    override fun onAttach() {
        super.onAttach()
        stage().mainActor().whenLoaded { _ ->
            spine.setAnimation(0, "run", true)
        }

    }

    override fun onIdle() {
        addAction(LookAction())
    }

    override fun onDetach() {
        super.onDetach()
        // The pig is removed only while it belongs to a stage, so detaching twice does nothing the
        // second time.
        if (stage().mainActor().stage != null) {
            stage().container().removeChild(stage().mainActor())
        }
    }

    override fun enter() {
        prepareEnter()
        addAction(AnimationTask("run"))
        // nextInt(2) gives 0 or 1, so startAtEnd is -1 or 1; with 1 grandpa starts at screen x 0,
        // with -1 at the landscape width.
        val startAtEnd = environment().nextInt(2) * 2 - 1
        val point = Offset(if (startAtEnd > 0) 0f else landscape().model().bounds.width, 0f)
        repeat(5) {
            val worldPos = ground().snapToGround(actor.worldPositionXZ)
            actor.worldZ = worldPos[1] + positionOffset[1]
            val p = landscapeView().globalToLocal(point)
            actor.screenX = p.x

        }

        // Shifts grandpa 240 units further outward: startAtEnd 1 gives worldX - 240, startAtEnd -1
        // gives worldX + 240.
        actor.worldX = actor.worldX - startAtEnd * 240
        setFacing(Direction.fromIndex(startAtEnd))
        // The target is the opposite end of the route: starting from the left edge heads for the
        // first point, from the right edge for the last.
        addAction(DelayAction(if (startAtEnd > 0) points.first() else points.last()))
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)
        if (elapsedTime() > nextSoundTime) {
            playSound("pig${random.nextInt(5) + 1}.ogg")
            // Random.nextInt(1, 4) excludes 4, so the next sound comes 1 to 3 time units later.
            nextSoundTime = elapsedTime() + Random.nextInt(1, 4)
        }

        val pig = stage().mainActor()
        pig.isVisible = true
        pig.direction = actor.direction
        pig.worldPosition = actor.worldPosition
        // Facing 2 puts the pig 200 units to grandpa's right; any other facing puts it 200 to his
        // left.
        if (facing() == 2) {
            pig.worldX += 200f
        } else {
            pig.worldX -= 200f
        }

    }

    /**
     * The day or night point list is read on first use, which is the placement call in the
     * constructor.
     */
    private val points by lazy { if (environment().isDay()) stage().daytimePoints() else stage().nighttimePoints() }
    private var nextSoundTime = 0f
    private val spine: SpineObject = stage().mainActor().spine()
    private val random = NonRepeatingRandom(2)

}
