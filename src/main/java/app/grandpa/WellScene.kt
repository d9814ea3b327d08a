/*
 * Sends grandpa to the well at point 33, draws water and leaves through the exit, clear and look
 * actions. TakeWaterAction plays grandpa's draw animation while the well's own skeleton plays
 * "animation", copying grandpa's track time onto the well each frame so both stay in step, and
 * finishes when grandpa's track ends. Transitions and walk animation choices are overridden for
 * "well/" animations.
 */
package app.grandpa

import action.Action
import action.DelayAction
import action.ExitAction
import action.LookAction
import village.SharedActions.ClearAction
import rs.lib.mp.spine.SpineObject
import spine.Actor

class WellScene: GrandpaScene {

    override fun createEnterTransition(fromIndex: Int): Pair<String, String> {
        // The only branch is else, so every fromIndex enters with "well/home_in_45".
        val animationName = when (fromIndex) {
            else -> "well/home_in_45"
        }
        return Pair(animationName, "open_home_in_well")
    }

    override fun createExitTransition(full: Boolean): Pair<String, String> {
        setFacing(1)
        clearMovement()
        // require throws IllegalArgumentException when full is false, so this method only returns
        // the full exit.
        require(full)
        val animationName = if (full) "well/home_out" else ""
        return Pair(
            animationName, "open_home_out"
        )
    }

    private fun getWellActor(): Actor {
        // The cast throws if no child named "well_spn" exists or it is not an Actor.
        return landscapeView().getChildByName("well_spn") as Actor
    }

    private fun getSpine(): SpineObject {
        return getWellActor().spine()
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        return when {
            // "home_out" is checked first, so an exit returns 0 before the 0.25 entry case is
            // tested.
            next.contains("home_out") -> 0f
            next.contains("home_in_45") -> 0.25f
            else -> super.getTransitionDuration(cur, next)
        }
    }

    override fun getSortOrder(): Int {
        return 0
    }


    inner class TakeWaterAction: Action() {
        override val name: String  = "takeWater"
        override fun start() {
            playAnimationSequence(0, "well/take_water", false)
            getSpine().setAnimation(0, "animation", false, false)
            val transform = targetTransform()
            transform.floats()[0] = 0f
            transform.floats()[2] = 0f
        }

        override fun update(deltaTime: Float) {
            val entry = trackEntries()[0]
            val wellAnim = getSpine().state.getCurrent(0)
            if (entry != null && wellAnim != null) {
                // Copying the track time makes the well animation follow grandpa frame by frame
                // instead of running on its own clock.
                wellAnim.trackTime = entry.trackTime
            }
            // An empty track counts as done, so the action cannot hang if grandpa's animation is
            // cleared.
            if (entry == null || entry.isComplete) {
                finish()
            }
        }
    }

    constructor(controller: VillageHorseController, actor: Actor, startState: Int = 0) : super("grandpa_well", controller, actor, startState) {
        baseSpeed = 0f
    }

    override fun getWalkSpeed(name: String, defaultSpeed: Float): Float {
        // Only animations under "well/" whose name contains "walk" are rescaled; others fall back
        // to the base speed.
        if (name.startsWith("well/") && name.contains("walk")) {
            return currentSpeed() * speedMultiplier()
        }
        return super.getWalkSpeed(name, defaultSpeed)
    }

    override fun onIdle() {
    }

    override fun enter() {
        if (hasFlag(1)) {
            setFacing(1)
            clearMovement()
            walkToPoint(33)
        } else {
            // Without flag 1 grandpa does not walk to 33 here; an interruptible delay toward point
            // 33 is queued instead.
            walkDirection = 1
            val action = DelayAction(33).apply { interruptible = true }
            addAction(action)
        }
        addAction(TakeWaterAction())
        addAction(DelayAction(2))
        addAction(ExitAction())
        addAction(ClearAction())
        addAction(LookAction())
    }

    override fun getAnimationName(deltaDistance: Float, immediately: Boolean): String {
        // While walking with immediately true, distance 10 gives "well/walk_empty_bucket" facing 1
        // and the full bucket otherwise, and distance 25 gives "well/diagonal_walk_45"; with
        // immediately false, 10 gives the empty bucket and 25 "well/diagonal_walk_from_45".
        return if  (state == "walk") {
            if (immediately) {
                if (deltaDistance < 20) {
                    if (facing() != 1) "well/walk_full_bucket" else "well/walk_empty_bucket"
                } else "well/diagonal_walk_45"
            } else {
                if (deltaDistance < 20) "well/walk_empty_bucket" else "well/diagonal_walk_from_45"
            }
        } else {
            super.getAnimationName(deltaDistance, immediately)
        }
    }

}
