/*
 * Runs a grandpa scene that builds a snowman next to landscape spot 8. onPrepare creates a snowman
 * spine actor, and onStart looks for a "snowman_spn" child in the container. If one exists and
 * start flag 2 is absent, it is kept and the scene finishes at once. Otherwise the old one is
 * disposed and a queue is built: walk, wait for the snowman spine to load, three PartActions, then
 * exit. After part_3 the snowman loops head and bucket animations, is marked persistent and handed
 * to the world. The persistent field decides whether onDispose disposes the snowman.
 */
package app.grandpa

import action.Action
import action.DelayAction
import action.ExitAction
import action.Finish
import action.LookAction
import action.MoveBy
import spine.Actor
import geom.Offset
import mood.Mood
import hash.NameHash
import orientation.flipDirection
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import util.RandomUtil
import kotlin.random.Random
import village.SharedActions.ClearAction

internal class GrandpaSnowman(
    controller: VillageHorseController, actor: Actor, mood: Mood, startState: Int
) : GrandpaScene("grandpa_snowman", controller, actor, startState) {
    /**
     * Set both when an existing snowman is kept and when part_3 completes; while false, onDispose
     * disposes the snowman.
     */
    private var persistent = false
    private var snowman: Actor? = null

    private val mood: Mood
    private val scale: Float

    init {
        this.mood = mood
        this.scale = 1.0f / getTimeScale()
    }

    override fun onPrepare() {
        super.onPrepare()
        if (snowman == null) {
            // Created only once per scene; the callback starts the endless blink loop on the new
            // actor's spine object.
            snowman = createSpineActor("snowman", "idle", 1.0f) { actor -> blink(actor.getSpineObject()) }
            snowman?.name = "snowman_spn"
        }
    }

    override fun onIdle() {
        addAction(LookAction())
    }

    override fun onDispose() {
        super.onDispose()
        if (!persistent) {
            snowman?.dispose()
        }
    }

    override fun onStart() {
        val container = getContainer()
        val hash = NameHash.fromName("snowman_spn")
        // Replaces the reference from onPrepare with whatever actor named snowman_spn the
        // container holds, or with null.
        val sprite = container.children.firstOrNull { it.nameHash == hash }

        snowman = if (sprite is Actor) sprite else null
        val existing: Actor? = snowman
        if (existing != null) {
            // A standing snowman is rebuilt only when start flag 2 is set; without it, the scene
            // finishes and leaves the snowman alone.
            if (!hasStartFlag(2)) {
                persistent = true
                finish()
                return
            }
            existing.dispose()
            this.snowman = null
        }
        val spot = 8
        // Target for the grandpa, relative to spot 8. PartAction puts the snowman at (90, -80)
        // from the same spot, so he stands 10 units further along x.
        val offset = Offset(100.0f, -81.0f)
        if (hasStartFlag(1)) {
            placeAt(spot, offset)
            setFacing(2)
            setAutoTurn()
        } else {
            startWalking()
            // A lazy mood adds a pause before the walk, unless the grandpa is in a hurry.
            if (mood.isLazy() && !isInHurry()) {
                addAction(PauseAction())
            }
            val walk = MoveBy(spot, MoveBy.MoveMode.MOVE_OFFSET)
            walk.setOffset(offset)
            addAction(walk)
            addAction(SceneAction(2))
        }
        // The wait must come before the parts, so that the snowman spine has loaded when
        // PartAction sets its animation.
        addAction(WaitAttachmentsAction())
        addAction(PartAction("part_1"))
        addAction(PartAction("part_2"))
        addAction(PartAction("part_3"))
        addAction(DelayAction(2))
        addAction(ExitAction())
        addAction(ClearAction())
        addAction(LookAction())
        getSpine().setUseCulling(false)
    }

    override fun getAnimationScale(i: Int, name: String): Float {
        // Covers the grandpa's "snowman/part_N" animations that PartAction plays.
        if (name.startsWith("snowman")) {
            return scale
        }
        return super.getAnimationScale(i, name)
    }

    private fun getSnowmanSpine(): SpineObject? {
        return snowman?.getSpineObject()
    }

    private fun refreshTimestamp() {
        // Remembers when the snowman was finished.
        getContext().getModel().setGmtTimestamp("snowman_build_timestamp")
    }

    internal inner class WaitAttachmentsAction : Action() {
        override val actionName: String = "waitAttachments"

        override val name: String get() {
            return actionName
        }

        /**
         * Polls on each tick. Nothing happens while the snowman is null or still loading; once it
         * has loaded, a Finish action is run through the scene.
         */
        override fun tick(dt: Float) {
            val spineObject: SpineObject? = getSnowmanSpine()
            if (spineObject != null && spineObject.isLoaded()) {
                this@GrandpaSnowman.runAction(Finish())
            }
        }
    }

    /**
     * Plays one stage of building the snowman.
     * @param animId "part_1", "part_2" or "part_3"
     */
    internal inner class PartAction(private val animId: String) : Action() {
        private val label: String

        override val name: String get() {
            return label
        }

        override fun tick(dt: Float) {
            // Passes itself to runAfterAnimation as the completion callback; only the part_3
            // instance does any work there.
            tickAnimation(0, dt) { runAfterAnimation(this) }
        }

        override fun start() {
            // Clears all three velocity components so that the grandpa stands still while
            // building.
            val velocity = getVelocity()
            velocity.getComponents()[0] = 0.0f
            velocity.getComponents()[1] = 0.0f
            velocity.getComponents()[2] = 0.0f
            playAnimation(0, "snowman/" + animId, false)
            snowman?.isVisible = true
            getSnowmanSpine()?.setUseCulling(false)
            val spot = getLandscape().getSpot(8).getPoint()
            // Same scale as the grandpa, opposite direction.
            snowman?.scale = actor.getScale()
            snowman?.worldX = spot.getCoords()[0] + 90.0f
            snowman?.worldZ = spot.getCoords()[1] + -80.0f
            snowman?.direction = flipDirection(actor.getDirection())
            // The snowman's own spine plays the plain part name on track 0, alongside the
            // grandpa's "snowman/" animation of the same part.
            getSnowmanSpine()?.setAnimation(0, animId, false)
        }

        /**
         * Runs when the animation is over.
         * After the last part the snowman starts moving its head and stays in the scene.
         * @param s the finished action
         */
        private fun runAfterAnimation(s: PartAction) {
            if (s.animId != "part_3") {
                return
            }
            val snowmanSpine: SpineObject = getSnowmanSpine()
                ?: throw IllegalStateException("Required value was null.")
            moveHead(snowmanSpine)
            setFacing(2)
            setAutoTurn()
            // A persistent snowman is not disposed with the scene.
            persistent = true
            // Handing the spine to the world, together with persistent = true, keeps the finished
            // snowman after this scene is disposed.
            getWorld().addPersistentSpine(getSnowmanSpine())
            refreshTimestamp()
        }

        init {
            label = "action($animId)"
        }
    }

    companion object {
        /**
         * Blink eyes.
         * The looping of blinks is done by repeating the call of the method on completion.
         */
        fun blink(obj: SpineObject) {
            // Each blink is queued on track 1 after a random delay of 1.5 to 8 s, and it queues
            // the next blink when it completes.
            val blinkInterval =
                RandomUtil.range(1.5f, 8.0f)
            obj.getState()
                .addAnimation(1, "eye/blink", false, blinkInterval)
                .runOnComplete { onBlinkDone(obj) }
        }

        /**
         * Move head or taking bucket on and off.
         * Keeps looping by calling itself again on completion.
         */
        fun moveHead(obj: SpineObject) {
            var entry: SpineTrackEntry
            val bucketInterval = RandomUtil.range(
                10.0f, 40.0f
            )
            // With a 1 in 3 chance the bucket animation is queued on track 2 after 10 to 40 s;
            // otherwise the head turns.
            if (Random.nextInt(3) == 0) {
                entry = obj.getState()
                    .addAnimation(2, "bucket", false, bucketInterval)
            } else {
                val currentHead: SpineTrackEntry? = obj.getState()
                    .getCurrent(2)
                // Alternates direction: after to_right comes to_left. Anything else, including an
                // empty track 2, gives to_right.
                var newHead =
                    if (currentHead?.getAnimationName() == "head/to_right") {
                        "head/to_left"
                    } else {
                        "head/to_right"
                    }
                // The turn back to the left waits 1 to 6 s, while a turn to the right reuses the
                // 10 to 40 s bucket delay.
                val headInterval =
                    if (currentHead?.getAnimationName() == "head/to_right") {
                        RandomUtil.range(
                            1f, 6f
                        )
                    } else {
                        bucketInterval
                    }
                entry = obj.getState().addAnimation(2, newHead, false, headInterval)
            }
            // Whichever entry was queued calls moveHead again on completion, so track 2 keeps
            // cycling for the life of the spine.
            entry.runOnComplete { onHeadMoveDone(obj) }
        }

        private fun onBlinkDone(obj: SpineObject) {
            blink(obj)
        }

        private fun onHeadMoveDone(obj: SpineObject) {
            moveHead(obj)
        }
    }
}
