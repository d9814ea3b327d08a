/*
 * Runs a grandpa ice-skating scene at landscape spot 18. In the normal path onStart either places
 * him there or walks him via spot 3, and queues the start animation; each onIdle then queues one
 * random skating figure as a SkateAction until he finishes and leaves. setCurrentAction("jump")
 * must be called before onStart to take the other path: he is placed near spot 18 in the middle of
 * the lastochka animation, and the next onIdle ends the scene. All skating animations are played
 * at the rate returned by getAnimationScale.
 */
package app.grandpa

import action.Action
import action.ExitAction
import action.LookAction
import action.MoveBy
import spine.Actor
import mood.Mood
import rs.lib.mp.spine.SpineTrackEntry
import village.SharedActions.ClearAction

internal class GrandpaIceSkating(
    controller: VillageHorseController,
    actor: Actor,
    mood: Mood,
    startState: Int = 0
) : GrandpaScene("grandpa_ice_skating", controller, actor, startState) {
    private val mood: Mood
    private val scale: Float
    /**
     * Indices used below: 0 is played on start, 1 before leaving, 2 to 5 at random while idle, and
     * 5 in the jump path.
     */
    private val skateAnims = arrayOf("skates/start", "skates/finish", "skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka")
    private var currentAction: String? = null
    private var jumped = false

    init {
        this.mood = mood
        // getAnimationScale returns this for the skating animations; with a time scale of 2 it is
        // 0.5.
        scale = 1.0f / getTimeScale()
        setSkinName("sport2")
    }

    fun setCurrentAction(currentAction: String?) {
        this.currentAction = currentAction
    }

    override fun runAction(v: Action) {
        // Turns culling back on before every action, since SkateAction.start and the jump path
        // turn it off.
        getSpine().setUseCulling(true)
        super.runAction(v)
    }

    override fun onIdle() {
        // After the jump start, or after 180 s, the grandpa plays the finish, moves to spot 2 and leaves.
        if (jumped || getElapsed() > 180) {
            addAction(SkateAction(1))
            addAction(MoveBy(2, MoveBy.MoveMode.MOVE))
            addAction(ExitAction())
            addAction(ClearAction())
            addAction(LookAction())
            return
        }
        // Gives an index of 2 or more, so neither the start nor the finish animation is picked
        // here.
        val r: Int = getRandom().nextInt(2, 6)
        addAction(SkateAction(r))
    }

    override fun onStart() {
        // Jump path: no walk and no start action are queued, and setting jumped makes the next
        // onIdle queue the exit sequence.
        if (currentAction == "jump") {
            jumped = true
            super.onStart()
            resetState()
            getSpine().getSkeleton().setSkin("sport2")
            getSpine().getSkeleton().setToSetupPose()
            setLocked(true)
            val spot = getLandscape().getSpot(18).getPoint()
            // He is placed at an offset of (80, 50) from spot 18, not on the spot itself.
            actor.worldX = spot.getCoords()[0] + 80.0f
            actor.worldZ = spot.getCoords()[1] + 50.0f
            val entry: SpineTrackEntry? = playAnimation(0, skateAnims[5], false)
            getSpine().setUseCulling(false)
            setFacing(1)
            setAutoTurn(false)
            if (entry == null) {
                throw IllegalStateException("Required value was null.")
            }
            // Starts playback 220 / 30 = 7.33 s into the lastochka animation instead of at its
            // beginning.
            entry.trackTime = 220 / 30.0f
            return
        }
        val spot = 18
        // With start flag 1 he appears at the spot directly; otherwise he walks there by way of
        // spot 3.
        if (hasStartFlag(1)) {
            placeAtSpot(spot)
        } else {
            startWalking()
            addAction(MoveBy(3, MoveBy.MoveMode.MOVE))
            addAction(MoveBy(spot, MoveBy.MoveMode.MOVE))
        }
        addAction(SkateAction(0))
        super.onStart()
    }

    override fun getAnimationScale(i: Int, name: String): Float {
        if (skateAnims.contains(name)) {
            return scale
        }
        return super.getAnimationScale(i, name)
    }

    internal inner class SkateAction(private val index: Int) : Action() {
        private val label: String

        init {
            label = "action($index)"
        }

        override val name: String get() {
            return label
        }

        override fun tick(dt: Float) {
            tickAnimation(0, dt)
        }

        override fun start() {
            this@GrandpaIceSkating.playAnimation(
                0,
                skateAnims[index],
                false
            )
            getSpine().setUseCulling(false)
            setFacing(1)
            setAutoTurn(false)
        }
    }

    companion object
}
