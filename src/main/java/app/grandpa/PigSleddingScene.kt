/*
 * Sends grandpa across the landscape on a sled with the pig, using only the "sled/walk" animation.
 * Entering picks the left or right edge, nudges grandpa 35 units outward, sets his facing and
 * queues a move to the far end point with a 100-unit offset. Attaching adds the sled actor to the
 * stage and queues its idle, wave and looping idle animations. The sled walk speed is divided by
 * defaultSpeed() both for movement and for animation playback.
 */
package app.grandpa

import action.DelayAction
import action.LookAction
import color.alpha
import mood.Mood
import geom.Offset
import rs.lib.mp.spine.SpineObject
import spine.Actor

class PigSleddingScene(controller: VillageHorseController, actor: Actor, private val mood: Mood, startState: Int = 0) : GrandpaScene("grandpa_pig_sledding", controller, actor, startState) {
    private val walkAnims = arrayOf("sled/walk")
    /**
     * Computed once at construction; for example defaultSpeed() 2 gives 0.5.
     */
    private val scale: Float = 1f / defaultSpeed()
    override fun getWalkSpeed(name: String, defaultSpeed: Float): Float {
        if (name == walkAnims[0]) {
            // With currentSpeed() equal to defaultSpeed() this returns 1; faster movement scales
            // the sled walk up in the same ratio.
            return currentSpeed() * scale
        }
        return super.getWalkSpeed(name, defaultSpeed)
    }

    override fun onIdle() {
        addAction(LookAction())
    }

    override fun enter() {
        prepareEnter()

        // Only 0 and 1 are handled; any other value from nextInt(2) throws.
        when (val startType = environment().nextInt(2)) {
            0 -> {
                val dp = Offset(0f, 0f)
                
                repeat(5) {
                    val worldPos = ground().snapToGround(Offset(actor.worldX, actor.worldZ))
                    actor.worldZ = worldPos[1]
                    val p = landscapeView().globalToLocal(dp)
                    actor.screenX = p.x
                }
                actor.worldX -= 35f

                setFacing(2)
                // Starting at the left edge, grandpa faces 2 and heads to point 22, shifted 100
                // units right.
                addAction(DelayAction(points.last(), Offset(100, 0), true))
            }

            1 -> {
                val dp = Offset((landscape().model().bounds.width), 0f)

                repeat(5) {
                    val worldPos = ground().snapToGround(Offset(actor.worldX, actor.worldZ))
                    actor.worldZ = worldPos[1]
                    val p = landscapeView().globalToLocal(dp)
                    actor.screenX = p.x
                }
                actor.worldX += 35f

                setFacing(1)
                // Starting at the right edge, grandpa faces 1 and heads to point 24, shifted 100
                // units left.
                addAction(DelayAction(points.first(), Offset(-100, 0), true))
            }

            else -> throw Exception("Unknown start type: $startType")
        }
        configureSpine("sled", "sled", 1f, 1f, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")
        skeleton().setSlotColorTransform("wite", alpha(1f))
        skeleton().setUseCulling(false)
    }

    override fun onAttach() {
        super.onAttach()
        val sled = stage().mainActor()
        sled.whenLoaded { _ ->
            if (!stage().isDisposed) {
                stage().container().addChild(sled)
                getSled().isPlaying = true
                // The first idle call passes false as the last argument and the next two pass
                // true, as do the wave and final idle; only the final idle loops.
                repeat(3) {
                    getSled().setAnimation(0, "sled/idle", false, it > 0)
                }
                getSled().setAnimation(0, "sled/wave", false, true)
                getSled().setAnimation(0, "sled/idle", true, true)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        resetSlots("pig", "sled")
    }

    /**
     * Returns the sled walk for every distance and action flag, so no other walk animation plays
     * in this scene.
     */
    override fun getAnimationName(deltaDistance: Float, isAction: Boolean): String = walkAnims[0]

    /**
     * Point 24 opens and 22 closes the placement route in init, and enter uses the same two as its
     * move targets.
     */
    private val points: Array<Int> = arrayOf(24, 22)
    
    override fun getNamedSpeed(track: Int, name: String): Float {
        if (name in walkAnims) {
            return scale
        }
        return super.getNamedSpeed(track, name)
    }

    /**
     * Must stay below the points declaration: Kotlin runs initializers in source order, and points
     * would still be null here otherwise.
     */
    init {
        setPlacement(
            stage().placer().place(listOf(points[0], 5, 0, 23, 1, 21, points[1]))
        )
    }
    private fun getSled(): SpineObject {
        return stage().mainActor().spine()
    }
}
