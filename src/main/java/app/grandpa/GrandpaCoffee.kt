/*
 * Runs a scene in which grandpa walks to the bench, sits, and plays random coffee animations until
 * it rains or more than 180 seconds have passed, then gets up and leaves. A separate cup actor is
 * created in onCreate, attached to or detached from him by the actions, and its walk track is
 * faded in by movement speed on every tick. onStart subscribes to "rain" and posts a lasting
 * "grandpa_coffee" event, and onDispose unsubscribes and finishes that event.
 */
package app.grandpa

import action.Action
import action.AnimationTask
import action.DelayAction
import action.ExitAction
import action.LookAction
import action.MoveBy
import spine.Actor
import event.EventBus
import geom.Offset
import mood.Mood
import scene.SceneHelper
import village.SharedActions

/**
 * Grandpa what is sitting on bench and drinking coffee.
 */
class GrandpaCoffee(controller: VillageHorseController, actor: Actor, mood: Mood, startState: Int = 0) :
    GrandpaScene("grandpa_coffee", controller, actor, startState), EventBus.EventListener<Any?> {
    /**
     * Set by onRain and read by onIdle, so that once rain has fallen the next idle starts the
     * leaving sequence.
     */
    private var raining = false
    private var cupActor: Actor? = null
    private var cupVisible = false

    /**
     * Fixed from walkSpeedMps at construction and returned by animationSpeed for the four entries
     * below; a walk speed of 0.5 gives a playback speed of 2.
     */
    private var speedScale: Float = 1.0f / walkSpeedMps
    private val animations =
        arrayOf("bench/bench_sit", "coffee/idle", "coffee/idle2", "coffee/idle_sniff")
    private val mood: Mood = mood

    /**
     * The bench is removed from his obstacles so the path can end on the seat.
     */
    init {
        setCollidable(false)
        setWalkScale(0.65f)
        ignoredObstacles().add(landscape().benchObstacle())
    }

    private fun cupSpine() = cupActor?.spine()
    private fun applyCupVisible(visible: Boolean) {
        // The guard keeps repeated calls from attaching or detaching the prop twice.
        if (visible == cupVisible) return
        cupVisible = visible
        if (visible) {
            attachProp(1, 0, "cup_of_coffee", null, 1f, 1f, Offset(10f, 0f), Offset(0f), 0f, 0f)
        } else detachProp("cup_of_coffee")
    }

    override fun onCreate() {
        super.onCreate()
        // Track 0 loops "idle", and track 1 loops "idle_walk" at alpha 0, so onTick can fade the
        // walk pose in.
        cupActor = createProp("cup_of_coffee", "idle", 1f) {
            cupSpine()?.defaultMix = 0.5f
            cupSpine()?.setAnimation(0, "idle", true)
            cupSpine()?.let {
                val entry = it.setAnimation(1, "idle_walk", true)
                entry?.alpha = 0f
            }
        }
    }

    override fun rotationAnimation(walkAnim: String, forward: Boolean): String? {
        if (walkAnim == animations[0]) {
            // Sitting down has a rotation only when played forward.
            return if (forward) "rotation/0" else null
        }
        return super.rotationAnimation(walkAnim, forward)
    }

    fun onRain(event: EventBus.Event) {
        if (event.name() == "rain") {
            raining = true
            // Queued coffee actions are dropped so the run starts at once and the next idle
            // leaves.
            removeActions { action -> action is CoffeeAction }
            enqueueAction(AnimationTask("run"))
        }
    }

    override fun mixDuration(cur: String, next: String): Float {
        // Repeating bench_sit blends in 0.1 s, and switching into bench_sit or idle_sniff cuts
        // with no mix.
        if (cur == next) {
            if (cur == animations[0]) return 0.1f
        }
        if (listOf(animations[0], animations[3]).contains(next)) {
            return 0f
        }
        return super.mixDuration(cur, next)
    }

    override fun onIdle() {
        if (raining || elapsedTime() > 180f) {
            enqueueAction(GetUpAction())
            enqueueAction(DelayAction(2))
            enqueueAction(ExitAction())
            enqueueAction(SharedActions.ClearAction())
            enqueueAction(LookAction())
        } else {
            // Index 0 is the bench sit, so the lower bound of 1 keeps this to the coffee
            // animations.
            enqueueAction(CoffeeAction(random().nextInt(1, 4)))
        }
    }

    override fun onStart() {
        setDirection(1)
        updateDirection()
        // The x value comes from the bench seat for this actor, and y is fixed at 65.
        val offset = Offset(landscape().bench().seatX(actor), 65.0f)

        when {
            // Flag 1 places him on the seat at once, and otherwise he walks in and moves there.
            hasFlag(1) -> teleportWithOffset(34, offset)
            else -> {
                walkIn()
                if (mood.isRelaxed() && !isHurrying()) enqueueAction(GrandpaScene.PauseAction())
                val action = MoveBy(34, MoveBy.MoveMode.MOVE_OFFSET)
                action.setOffset(offset)
                enqueueAction(action)
            }
        }

        // Every start ends seated, with idle_sniff first and the cup attached.
        enqueueAction(SitAction())
        enqueueAction(CoffeeAction(3))
        applyCupVisible(true)

        eventBus().subscribe("rain", this)
        // The lasting event stays open until onDispose finishes it.
        eventBus().post(EventBus.Event("grandpa_coffee", this, isLasting = true))
    }

    override fun onDispose() {
        cupActor?.dispose()
        detachProp("cup_of_coffee")
        eventBus().unsubscribe(this)
        eventBus().finish("grandpa_coffee")
        super.onDispose()
    }

    override fun onTick(dt: Long) {
        super.onTick(dt)
        val entry = cupSpine()?.state?.getCurrent(1)
        if (entry != null) {
            // At 0.75 m/s the alpha is 0.5, and at 1.5 or more it is clamped to 1.
            val t = motion().speed() / 1.5f
            val a = Math.min(Math.max(t, 0.0f), 1.0f)
            entry.alpha = a
        }
    }

    override fun onEvent(event: Any?) {
        // Only "rain" is subscribed, so the payload is cast straight to an event.
        onRain(event as EventBus.Event)
    }

    override fun animationSpeed(track: Int, name: String): Float {
        return if (animations.contains(name)) speedScale else super.animationSpeed(track, name)
    }

    inner class GetUpAction : Action() {
        override val actionName: String = "getup"

        override fun update(dt: Float) {
            updateTrack(0, dt)
            advanceTime(dt)
        }

        /**
         * Attaches the cup again and plays bench_sit on track 0 with extra start flags.
         */
        override fun activate() {
            applyCupVisible(true)
            startAnimation(
                0,
                animations[0],
                false,
                false,
                true
            )
        }
    }

    inner class CoffeeAction(private val index: Int) : Action() {
        override val actionName: String = "action($index)"

        override fun update(dt: Float) {
            updateTrack(0, dt)
            advanceTime(dt)
        }

        override fun activate() {
            // The cup prop is detached while a coffee animation plays.
            applyCupVisible(false)
            startAnimation(
                0,
                animations[index],
                false
            )
        }
    }

    inner class SitAction : Action() {
        override val actionName: String = "sit"

        override fun update(dt: Float) {
            updateTrack(0, dt)
            advanceTime(dt)
        }

        override fun activate() {
            startAnimation(
                0,
                animations[0],
                false
            )
        }
    }

    companion object {
    }
}
