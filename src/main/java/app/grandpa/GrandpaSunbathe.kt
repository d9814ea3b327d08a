/*
 * Runs a grandpa sunbathing scene at landscape spot 0 or 1. onStart picks one of three placements,
 * queues the lying-down animation and subscribes to "rain" events; onDispose unsubscribes. Each
 * onIdle queues one weighted random pose, with different choices on his back and on his stomach.
 * Once rain has been heard or more than 120 s have passed, he turns back if needed, gets up and
 * leaves. The stomach poses cannot be interrupted, and all sunbathing animations play at a reduced
 * rate.
 */
package app.grandpa

import action.DelayAction
import action.ExitAction
import action.LookAction
import action.MoveBy
import action.PlayAnimation
import spine.Actor
import event.EventBus
import geom.Offset
import rand.WeightedChoice
import village.SharedActions.ClearAction

internal class GrandpaSunbathe(controller: VillageHorseController, actor: Actor, startState: Int = 0) :
    GrandpaScene(
        "grandpa_sunbathe",
        controller,
        actor,
        startState
    ), EventBus.EventListener<EventBus.Event> {
    /**
     * Returned by getAnimationScale for every sunbathing animation; at a time scale of 1 it is
     * 0.75.
     */
    private val sunbatheScale: Float
    private var rainHeard = false
    private val sunbatheAnims = arrayOf(
        "sunbathe/start",
        "sunbathe/end",
        "sunbathe/idle",
        "sunbathe/idle2",
        "sunbathe/idle_stomach",
        "sunbathe/rotation",
        "sunbathe/rotation2"
    )


    init {
        sunbatheScale = 0.75f / getTimeScale()
        // A random beach skin is chosen each time the scene is created.
        setSkinName(GrandpaScene.getBeachSkins().random())
    }

    override fun getNextAnimation(walkAnim: String, isDayTime: Boolean): String? {
        // After sunbathe/end the next animation is rotation/0 by day and null at night.
        return if (walkAnim == sunbatheAnims[1]) {
            if (isDayTime) "rotation/0" else null
        } else {
            super.getNextAnimation(walkAnim, isDayTime)
        }
    }

    override fun onEvent(event: EventBus.Event) {
        if (event.getType() == "rain") {
            rainHeard = true
        }
    }

    override fun onIdle() {
        val rotationAnims =
            listOf(sunbatheAnims[4], sunbatheAnims[5])
        // Indices 4 (idle_stomach) and 5 (rotation) count as lying on the stomach; rotation is the
        // only back pose that leads there.
        val onStomach = rotationAnims.contains(getBaseAnimations()[0])
        // Leave when rain was heard or after enough time
        if (rainHeard || getElapsed() > 120) {
            if (onStomach) {
                // rotation2 is played first to turn him back before the end animation.
                addAction(PlayAnimation(sunbatheAnims[6]))
            }
            addAction(PlayAnimation(sunbatheAnims[1]))
            addAction(DelayAction(2))
            addAction(ExitAction())
            addAction(ClearAction())
            addAction(LookAction())
            return
        }
        if (onStomach) {
            // Weighted 3 to 1
            if (WeightedChoice(arrayOf(Pair(3.0f, 0), Pair(1.0f, 1))).pick() == 0) {
                // idle_stomach keeps him on his stomach, while rotation2 turns him onto his back.
                addAction(PlayAnimation(sunbatheAnims[4]))
            } else {
                addAction(PlayAnimation(sunbatheAnims[6]))
            }
        } else {
            // Weighted 2 to 2 to 1
            val chosen = WeightedChoice(
                arrayOf(
                    Pair(2.0f, 0),
                    Pair(2.0f, 1),
                    Pair(1.0f, 2)
                )
            ).pick()
            when (chosen) {
                // Two idle poses on his back, or rotation onto the stomach with weight 1 of 5.
                0 -> addAction(PlayAnimation(sunbatheAnims[2]))
                1 -> addAction(PlayAnimation(sunbatheAnims[3]))
                else -> addAction(PlayAnimation(sunbatheAnims[5]))
            }
        }
    }

    override fun onDispose() {
        super.onDispose()
        getEvents().unsubscribe(this)
    }

    override fun onStart() {
        // part falls between 0.4 and 0.6. With 0.5, layout 0 places him halfway along the vector
        // from spot 2 to spot 0, measured from spot 0.
        val part = getRandom().nextFloat() * 0.2f + 0.4f
        val layout: Int = getRandom().nextInt(3)
        val delta: Offset
        val spot: Int
        if (layout == 0) {
            delta = getLandscape().getSpot(0).getPoint().minus(getLandscape().getSpot(2).getPoint()).times(part)
            spot = 0
        } else if (layout == 1) {
            delta = getLandscape().getSpot(1).getPoint().minus(getLandscape().getSpot(3).getPoint()).times(part)
            spot = 1
        } else {
            // Third layout: a fixed-shape offset from spot 0, for example (25, 100) when part is
            // 0.5.
            delta = Offset(part * 50.0f, 100.0f)
            spot = 0
        }
        if (hasStartFlag(1)) {
            // placeAt and MoveBy each get their own copy of delta.
            placeAt(spot, delta.copy())
            // Only the spot 1 layout sets facing 1.
            if (spot != 0) {
                setFacing(1)
            }
        } else {
            startWalking()
            // Spot 1 is reached by way of spot 3, as in the other grandpa scenes.
            if (spot == 1) {
                addAction(MoveBy(3, MoveBy.MoveMode.MOVE))
            }
            val m = MoveBy(spot, MoveBy.MoveMode.MOVE_OFFSET)
            m.setOffset(delta.copy())
            addAction(m)
        }
        addAction(PlayAnimation(sunbatheAnims[0]))
        super.onStart()
        // Rain heard from here on makes the next onIdle start the exit sequence.
        getEvents().subscribe("rain", this)
    }

    override fun isInterruptible(baseAnim: String): Boolean {
        // These poses, on or turning to and from the stomach, are never interrupted; other
        // animations go to the base rule.
        val uninterruptible =
            listOf(sunbatheAnims[4], sunbatheAnims[5], sunbatheAnims[6])
        if (uninterruptible.contains(baseAnim)) {
            return false
        }
        return super.isInterruptible(baseAnim)
    }

    override fun getAnimationScale(i: Int, name: String): Float {
        for (animation in sunbatheAnims) {
            if (animation == name) {
                return sunbatheScale
            }
        }
        return super.getAnimationScale(i, name)
    }

    companion object
}
