/*
 * GrandpaArtist plays a painting scene whose clip set is chosen by variant: 1 uses the monalisa
 * clips and any other value uses the summer_tree clips. populateQueue queues a start clip and six
 * paint passes, each preceded by a random idle clip one time in three. It then queues a finish
 * clip, a move to node 2, an exit, a clear and a look. For variant 1, updateFrame posts an
 * interaction request and listens on the event bus for the partner's reply. PlayAction plays each
 * clip on track 0 and shares the startPending flag, which flips the actor after the monalisa
 * start.
 */
package app.grandpa

import action.Action
import action.DelayAction
import action.ExitAction
import action.LookAction
import action.MoveBy
import anim.FrameNames
import village.SharedActions
import event.EventBus
import geom.Offset
import interaction.Interaction
import interaction.PairInteraction
import rs.core.log
import spine.Actor
import util.Direction
import display.ScaleProvider

class GrandpaArtist(controller: VillageHorseController, actor: Actor, private var variant: Int, startState: Int = 0) : GrandpaScene("grandpa_artist", controller, actor, startState), EventBus.EventListener<EventBus.Event> {
    /**
     * Stores the code from the partner's last interaction_response; 0 means no reply has been
     * stored, and updateFrame then falls back to variant 0.
     */
    private var responseCode = 0
    /**
     * Set by PlayAction.start for the monalisa start and consumed by the next PlayAction.start,
     * which flips the direction.
     */
    private var startPending = false
    private var artScale: Float = 0f

    init {
        // This is computed once and later speed changes never update it; for example, a speed of 2
        // gives 0.5, which getFrameRate returns for non-walk artist clips.
        this.artScale = 1f / getSpeed()
        setSpeedFactor(1.2f)
        setSpeedVariance(0.1f)
    }

    /**
     * artist/monalisa/walk2 is not in this set, so getWalkSpeed names it separately, while
     * getFrameRate gives it artScale.
     */
    private fun isWalkAnim(n: String): Boolean {
        return n == "artist/walk" || n == "artist/summer_tree/walk2" || n == "artist/diagonal_walk_45" || n == "artist/diagonal_walk_from_45"
    }

    override fun getWalkSpeed(name: String, defaultSpeed: Float): Float {
        return if (isWalkAnim(name) || name == "artist/monalisa/walk2") getBaseSpeed() * getWalkTimeScale() else super.getWalkSpeed(name, defaultSpeed)
    }

    override fun getEnterAnim(index: Int): Pair<String, String> {
        return if (this.variant == 1) {
            Pair("artist/monalisa/home_in", "artist/home_in")
        } else {
            Pair("artist/summer_tree/home_in", "artist/home_in")
        }
    }

    /**
     * Only interaction_response events from the village partner's actor count. Any code is stored,
     * but only code 1 starts a PairInteraction; checkNotNull throws if the sender is null.
     */
    override fun onEvent(event: EventBus.Event) {
        if (ScaleProvider.debugEnabled && isDebugLogEnabled()) {
            log("===" + actor.name + ".onEvent(" + event.type + ")")
        }
        if (event.type == "interaction_response") {
            val sender = event.sender
            checkNotNull(sender)
            if (sender.actor == getVillage().getPartner()) {
                val code = event.value
                this.responseCode = code
                if (code == 1) {
                    setInteraction(PairInteraction(this, sender, Interaction.Mode.NONE))
                }
            }
        }
    }

    override fun getExitAnim(ok: Boolean): Pair<String, String> {
        // require throws IllegalArgumentException when ok is false, so this scene has no failed
        // exit.
        require(ok)
        return Pair("artist/home_out", "artist/home_out")
    }

    /**
     * Returning 0 cuts straight to the next clip without blending; this covers the first start,
     * home in and out, monalisa start and finish, and finish-to-walk, while every other pair uses
     * the base timing.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "" && next == "artist/start") {
            return 0f
        }
        if (next == "artist/home_out") {
            return 0f
        }
        if (next == "artist/summer_tree/home_in" || next == "artist/monalisa/home_in") {
            return 0f
        }
        if (cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2" || cur == "artist/monalisa/finish" && next == "artist/monalisa/walk2" || cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45") {
            return 0f
        }
        if (cur == "artist/monalisa/start") {
            return 0f
        }
        return if (cur == "artist/monalisa/finish" || next == "artist/monalisa/finish") 0f else super.getTransitionTime(cur, next)
    }

    override fun populateQueue() {
        // Any running interaction is cancelled before the queue is rebuilt.
        getInteraction()?.cancel()
        setInteraction(null)

        if (this.variant != 1) {
            addAction(PlayAction("artist/start"))
            // Six passes, for example: if nextInt(3) returns 0 on pass 2, idle_ then paint_ play
            // there; otherwise only paint_ plays.
            for (i in 0..5) {
                if (getRandom().nextInt(3) == 0) {
                    addAction(PlayAction(summerTreeIdleFrames[i]))
                }
                addAction(PlayAction(summerTreePaintFrames[i]))
            }
            addAction(PlayAction("artist/summer_tree/finish"))
        } else {
            // The monalisa set, in the same six passes; the action after its start turns him round.
            addAction(PlayAction("artist/monalisa/start"))
            for (i in 0..5) {
                if (getRandom().nextInt(3) == 0) {
                    addAction(PlayAction(monalisaIdleFrames[i]))
                }
                addAction(PlayAction(monalisaPaintFrames[i]))
            }
            addAction(PlayAction("artist/monalisa/finish"))
        }

        // After the finish clip he walks to node 2, exits, is cleared and looks around.
        addAction(MoveBy(2, MoveBy.MoveMode.MOVE))
        addAction(ExitAction())
        addAction(SharedActions.ClearAction())
        addAction(LookAction())
    }

    override fun onActivate() {
        super.onActivate()
        // The listener is dropped here; updateFrame adds it again for variant 1.
        getEventBus().removeListener(this)
    }

    override fun dispose() {
        super.dispose()
        getEventBus().removeListener(this)
    }

    override fun updateFrame() {
        val node: Int
        val offset: Offset

        if (this.variant == 1) {
            getEventBus().addListener("interaction_response", this)
            getEventBus().post(EventBus.Event("interaction_request", this, getRequestCode()))
            // Without a stored reply and away from point 2, the scene switches to variant 0 for
            // good, so the code below and later queues use summer_tree.
            if (!isAtPoint(2) && this.responseCode == 0) {
                this.variant = 0
            }
        }

        if (this.variant == 1) {
            node = 7
            offset = Offset(0f, -20f)
        } else {
            node = 0
            // Points from node 2 toward node 0; the value is normalized before use, so only its
            // direction matters.
            offset = getGraph().getNode(0).getPosition().subtract(getGraph().getNode(2).getPosition()).normalize().scale(0.4f)
        }

        // At point 1 he faces direction 1 and is placed at once; otherwise he is placed at 1 and
        // delays are queued, with an extra DelayAction(9) for variant 1.
        if (isAtPoint(1)) {
            setDirection(1)
            applyDirection()
            placeFacing(node, offset.normalize())
        } else {
            placeAt(1)
            if (this.variant == 1) {
                addAction(DelayAction(9))
            }
            addAction(DelayAction(node, offset.normalize(), true))
        }
    }

    override fun onTick(time: Long) {
        super.onTick(time)
        updateInteraction()
    }

    override fun getAnimName(distance: Float, z: Boolean): String {
        // The walk clip is picked by distance: under 20 gives a straight walk, and 20 or more
        // gives a diagonal one. For example, distance 25 with z false gives diagonal_walk_from_45.
        if (getState() != "walk") return super.getAnimName(distance, z)
        if (z) {
            return if (distance < 20.0f) {
                if (getDirection() == 1) "artist/walk" else if (this.variant == 1) "artist/monalisa/walk2" else "artist/summer_tree/walk2"
            } else {
                "artist/diagonal_walk_45"
            }
        }
        return if (distance < 20.0f) "artist/walk" else "artist/diagonal_walk_from_45"
    }

    override fun getFrameRate(index: Int, name: String): Float {
        // Walk clips follow the walk time scale, other artist clips use artScale, and anything
        // else uses the base rate.
        if (isWalkAnim(name)) {
            return getWalkTimeScale()
        }
        return if (name.startsWith("artist")) {
            this.artScale
        } else {
            super.getFrameRate(index, name)
        }
    }

    override fun getDefaultStage(): Int {
        return 0
    }

    inner class PlayAction(private val actionId: String) : Action() {
        private val label = "action($actionId)"

        override fun getLabel(): String {
            return this.label
        }

        override fun update(delta: Float) {
            updateTrack(0, delta)
        }

        override fun start() {
            val movement = getVelocity()
            // Zeroing all three velocity components keeps the actor in place while the clip plays.
            movement.getData()[0] = 0f
            movement.getData()[1] = 0f
            movement.getData()[2] = 0f

            // For example, after monalisa/start sets the flag, the next idle or paint clip flips
            // him round, then resets the flag because its id is not the start.
            if (startPending) {
                startPending = false
                setDirection(Direction.flip(getDirection()))
                applyDirection()
            }

            startPending = this.actionId == "artist/monalisa/start"
            playAnimation(0, this.actionId, false)
        }
    }

    companion object {
        private val summerTreePaintFrames: Array<String>
        private val summerTreeIdleFrames: Array<String>
        val monalisaPaintFrames: Array<String>
        val monalisaIdleFrames: Array<String>

        init {
            summerTreePaintFrames = FrameNames.build("artist/summer_tree/paint_", 6, 1)
            summerTreeIdleFrames = FrameNames.build("artist/summer_tree/idle_", 6, 1)
            monalisaPaintFrames = FrameNames.build("artist/monalisa/paint_", 6, 1)
            monalisaIdleFrames = FrameNames.build("artist/monalisa/idle_", 7, 1)
        }
    }
}
