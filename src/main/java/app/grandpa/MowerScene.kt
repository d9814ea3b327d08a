/*
 * Runs a lawn-mowing scene in which the actor pushes a mower in strokes, built from small actions
 * queued on the base scene. onBegin may queue a forgot-something detour, shows the mower sprite
 * and walks the actor to a random point between two points entries. Each updateBehavior call then
 * queues either the start sequence or more strokes. BeginLineAction records where the current line
 * began, MowAction moves the actor each update until its distance is covered, and updateBehavior
 * compares the two to decide when to turn. Rain or a rotation above 180 ends mowing and queues the
 * finish and exit actions.
 */
package app.grandpa

import action.Action
import action.DelayAction
import action.ExitAction
import action.Finish
import action.LookAction
import action.MoveBy
import action.MoveBy.MoveMode
import action.PlayAnimation
import action.Stand
import village.SharedActions.WaitAction
import mood.Mood
import event.EventBus
import geom.Offset
import kotlin.math.abs
import kotlin.math.sqrt
import village.SharedActions.ClearAction
import script.ActorScript.FaceDirection
import script.ActorScript.Reset
import spine.Actor
import util.directionSign

class MowerScene(
    controller: VillageHorseController,
    actor: Actor,
    mood: Mood,
    startState: Int = 0,
) :
    GrandpaScene("grandpa_mow", controller, actor, startState), EventBus.EventListener<Any?> {

    companion object {
    }

    private val mood: Mood = mood
    private var rained = false

    private var mowerVisible = false

    /**
     * Other members refer to these by index: 0 mow, 1 start, 2 finish, 3 rotation, 4 sweat, 5
     * forgot_something, so order matters.
     */
    private val animations = arrayOf(
        "mow/mow",
        "mow/mow_start2",
        "mow/mow_finish2",
        "mow/rotation",
        "mow/mow_sweat",
        "mini_scene/forgot_something"
    )
    /**
     * Written by MowAction.start and read by MowAction.update to measure how far the current
     * stroke has gone.
     */
    private var mowStartPosition = Offset(0f, 0f)
    /**
     * Written by BeginLineAction; updateBehavior measures from it to decide when a line is long
     * enough to turn.
     */
    private var lineStartPosition = Offset(0f, 0f)

    init {
        setMoving(true)
    }

    /**
     * Called only from onBegin, one time in five, so its actions sit in the queue ahead of the
     * mower being shown and the walk to the offset.
     */
    private fun queueForgotSomething() {
        this@MowerScene.addAction(Reset())

        if (this@MowerScene.mood.isRestless() && !this@MowerScene.isBusy()) {
            this@MowerScene.addAction(GrandpaScene.PauseAction())
        }

        this@MowerScene.addAction(Stand())
        this@MowerScene.addAction(PlayAnimation(this@MowerScene.animations[5]))
        this@MowerScene.addAction(FaceDirection(1))
        this@MowerScene.addAction(ExitAction())
        this@MowerScene.addAction(ClearAction())
        this@MowerScene.addAction(WaitAction(1000))
    }

    /**
     * Runs through ShowMowerAction so the sprite appears or disappears in queue order rather than
     * immediately.
     */
    private fun applyMowerVisible(visible: Boolean) {
        mowerVisible = visible
        if (visible) {
            this@MowerScene.addSprite(
                0,
                0,
                "mower",
                null,
                0f,
                -1f,
                Offset(-7f, 90f).rotate(-162f),
                Offset(0f),
                0f,
                -162f
            )
        } else {
            this@MowerScene.removeSprite("mower")
        }
    }

    override fun onCreate() {
        super.onCreate()
        this@MowerScene.setAnimation("mower", "animation", 1f)
    }

    override fun mapWalkAnimation(walkAnim: String, wind: Boolean): String? = when {
        // Mow and sweat map to the mower rotation animation under wind; finish and
        // forgot_something map to the plain rotation; without wind these return null.
        walkAnim == animations[0] || walkAnim == animations[4] -> if (wind) animations[3] else null
        walkAnim == animations[2] || walkAnim == animations[5] -> if (wind) "rotation/0" else null
        else -> super.mapWalkAnimation(walkAnim, wind)
    }

    override fun getAnimationSpeed(name: String, presetSpeed: Float): Float {
        // Throws when track 0 has no current entry; phase is the position within the current loop,
        // e.g. trackTime 3.5 over duration 2 gives 0.75.
        val entry = this.spine.state.getCurrent(0) ?: error("Required value was null.")
        val phase = (entry.trackTime / entry.trackDuration) % 1f
        return when {
            name == animations[0] -> {
                // the actor only advances during this part of the mow cycle
                if (phase in 0.59574467f..0.85106385f) {
                    // A phase of 0.75 yields 0.4 of width; a phase of 0.3 yields 0.
                    this.width * 0.4f
                } else 0f
            }
            else -> super.getAnimationSpeed(name, presetSpeed)
        }
    }

    fun handleRainEvent(event: EventBus.Event) {
        if (event.label == "rain") {
            rained = true
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        return when {
            // Membership in a one-element set is plain equality; leaving the finish blends for
            // 0.1, entering the start cuts at once, and the first rule wins when both apply.
            animations[2] in setOf(cur) -> 0.1f
            animations[1] in setOf(next) -> 0f
            else -> super.getTransitionTime(cur, next)
        }
    }

    override fun updateBehavior() {
        // Only the first entry of currentAnimations is checked; any other animation sends the
        // scene through the start sequence.
        val mowing = animations[0] in setOf(this.currentAnimations[0])
        val keepMowing = !rained && !(this@MowerScene.rotation > 180f)
        if (!keepMowing) {
            this@MowerScene.addAction(PlayAnimation(animations[2]))
            this@MowerScene.addAction(ShowMowerAction(true))
            this@MowerScene.addAction(DelayAction(2))
            this@MowerScene.addAction(ExitAction())
            this@MowerScene.addAction(ClearAction())
            this@MowerScene.addAction(LookAction())
        } else {
            // Sweat chance falls as energy rises: energy 0.75 gives 0.5, energy 1 gives 0, and
            // energy above 1 gives NaN, which fails the comparison so no sweat plays.
            val sweatChance = sqrt(1f - mood.energy)
            val doSweat = random.nextFloat() < sweatChance

            if (mowing) {
                // Each turn test reduces to a signed threshold: x of 140 faces 1 and starts a new
                // line, -140 faces 2, and 100 keeps mowing the current line.
                val x = this@MowerScene.actor.worldX - lineStartPosition.toArray()[0]
                if (x > 0 && abs(x) > 125) {
                    if (doSweat) {
                        this@MowerScene.addAction(PlayAnimation(animations[4]))
                    }
                    this@MowerScene.addAction(FaceDirection(1))
                    this@MowerScene.addAction(BeginLineAction())
                    this@MowerScene.addAction(MowAction(150))
                } else if (x < 0 && abs(x) > 125) {
                    if (doSweat) {
                        this@MowerScene.addAction(PlayAnimation(animations[4]))
                    }
                    this@MowerScene.addAction(FaceDirection(2))
                    this@MowerScene.addAction(BeginLineAction())
                    this@MowerScene.addAction(MowAction(150))
                } else {
                    // Continuing keeps each call at 150 in total, split into two halves around the
                    // sweat animation when it plays.
                    if (doSweat) {
                        this@MowerScene.addAction(MowAction(75))
                        this@MowerScene.addAction(PlayAnimation(animations[4]))
                        this@MowerScene.addAction(MowAction(75))
                    } else {
                        this@MowerScene.addAction(MowAction(150))
                    }
                }
            } else {
                // Hides the sprite before the start animation, then marks the current position as
                // the line start.
                this@MowerScene.addAction(ShowMowerAction(false))
                this@MowerScene.addAction(PlayAnimation(animations[1]))
                this@MowerScene.addAction(BeginLineAction())
                if (doSweat) {
                    this@MowerScene.addAction(MowAction(75))
                    this@MowerScene.addAction(PlayAnimation(animations[4]))
                    this@MowerScene.addAction(MowAction(75))
                } else {
                    this@MowerScene.addAction(MowAction(150))
                }
            }
        }
    }

    override fun onActivate() {
        super.onActivate()
        eventBus.removeListener(this)
        applyMowerVisible(false)
    }

    override fun dispose() {
        super.dispose()
        eventBus.removeListener(this)
    }

    override fun onBegin() {
        // part lies in [0.4, 0.6). For example, points 0 and 2 that are 100 apart in x give an
        // offset between 40 and 60.
        val part = random.nextFloat() * 0.2f + 0.4f
        val offset = points[0].copy().minus(points[2].copy()) * part
        // With track 1 already playing, the offset is applied directly and the track switched;
        // otherwise the actor is posed and walked by the offset through queued actions.
        if (isTrackPlaying(1)) {
            setOffsetX(0, offset.x)
            setTrack(2)
        } else {
            // nextInt(5) returns 0 for one of five values, giving the detour a one-in-five chance.
            if (random.nextInt(5) == 0) {
                queueForgotSomething()
            }
            this@MowerScene.addAction(ShowMowerAction(true))
            setInitialPose()
            if (mood.isRestless() && !isBusy()) {
                this@MowerScene.addAction(GrandpaScene.PauseAction())
            }
            val moveBy = MoveBy(0, MoveMode.MOVE_OFFSET)
            moveBy.setOffset(Offset(offset.x))
            this@MowerScene.addAction(moveBy)
            this@MowerScene.addAction(FaceDirection(2))
        }

        super.onBegin()
        eventBus.addListener("rain", this)
    }

    override fun onEvent(e: Any?) {
        handleRainEvent(e as EventBus.Event)
    }

    /**
     * After the finish animation, the two diagonal walks get a rotation transition first; any
     * other target returns null without consulting the superclass.
     */
    override fun getNextAnimations(cur: String, next: String): Array<String>? = when {
        cur == animations[2] -> when {
            next == "walk/diagonal_walk_45" -> arrayOf("rotation_walk/0_to_45")
            next == "walk/diagonal_walk_from_45" -> arrayOf("rotation_walk/0_to_back45")
            else -> null
        }

        else -> super.getNextAnimations(cur, next)
    }


    /**
     * Finishes inside start, so it takes no time in the action queue.
     */
    inner class ShowMowerAction(private val visible: Boolean) : Action() {

        override fun getLabel(): String = "showMower"

        override fun start() {
            applyMowerVisible(visible)
            this@MowerScene.finish(Finish())
        }
    }


    inner class BeginLineAction : Action() {

        override fun getLabel(): String = "beginLine"

        /**
         * Finishes at once after recording the line start, so the following MowAction begins in
         * the same queue pass.
         */
        override fun start() {
            this@MowerScene.lineStartPosition = this@MowerScene.position
            this@MowerScene.finish(Finish())
        }
    }


    /**
     * distance is measured along world x from where start was called, in either direction.
     */
    inner class MowAction(private val distance: Int) : Action() {

        override fun getLabel(): String = "mows(" + this.distance + ")"

        override fun start() {
            mowStartPosition = this@MowerScene.position
            this@MowerScene.playAnimation(0, this@MowerScene.animations[0], true)
        }

        override fun update(dt: Float) {
            val dir = directionSign(this@MowerScene.facing)
            val groundSpeed = this@MowerScene.velocity
            // With no ground speed, acceleration falls back to 6.
            val accel = if (groundSpeed > 0) this@MowerScene.acceleration else 6f
            this@MowerScene.moveBy(Offset(groundSpeed * dir, 0f), accel, dt)
            // Starting at x 1000 with distance 150, the stroke ends at 1150 or 850, or earlier on
            // rain or a rotation above 180.
            val dist = abs(this@MowerScene.actor.worldX - mowStartPosition.toArray()[0])
            if (rained || this@MowerScene.rotation > 180f || dist >= this.distance) {
                this@MowerScene.finish(Finish())
            }
        }
    }

    override fun getFrameScaleFor(track: Int, name: String): Float = when {
        name in animations -> frameScale
        else -> super.getFrameScaleFor(track, name)
    }

    /**
     * Starts at 1 and is refreshed to 1/length before every super.onUpdate, so getFrameScaleFor
     * sees the value for the current length.
     */
    private var frameScale = 1f

    override fun onUpdate(dt: Long) {
        frameScale = 1f / length
        super.onUpdate(dt)
    }

}
