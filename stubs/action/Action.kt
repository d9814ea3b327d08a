// Stand-in for the engine's action queue primitives: the steps a scene queues and runs one at a time.
// The built-in steps hand their work to the scene that runs them (Action.Host).
package action

import geom.Offset
import kotlin.reflect.KClass

abstract class Action {
    /** The scene that runs this action, set when the action becomes current. */
    var host: Host? = null
    var isFinished = false
        private set
    var interruptible = false

    open val name: String? get() = null
    open val actionName: String? get() = null
    open fun getLabel(): String = name ?: actionName ?: javaClass.simpleName

    // Start hooks, called once in this order when the action becomes current.
    open fun start() {}
    open fun activate() {}
    open fun onStart() {}
    open fun onEnter() {}

    // Frame hooks, dt in seconds.
    open fun update(dt: Float) {}
    open fun tick(dt: Float) {}
    open fun onUpdate(dt: Float) {}

    fun finish() {
        if (isFinished) return
        isFinished = true
        onFinish()
    }

    fun complete() = finish()

    open fun onFinish() {}

    /** What the built-in actions ask of the scene that runs them. */
    interface Host {
        fun begin(action: Action)
        fun step(action: Action, dt: Float)
    }
}

/** An action whose work the running scene does. */
abstract class HostedAction : Action() {
    override fun start() {
        host?.begin(this)
    }

    override fun update(dt: Float) {
        host?.step(this, dt)
    }
}

/** Handed to a scene, it ends the current action. */
class Finish : Action()

/** Walks to waypoint [node] (plus an offset in MOVE_OFFSET mode) and ends on arrival. */
open class MoveBy(val node: Int, val mode: MoveMode) : HostedAction() {
    enum class MoveMode { MOVE, MOVE_OFFSET }

    var offset = Offset(0f, 0f)
        private set

    fun setOffset(value: Offset) {
        offset = value
    }

    fun setDelta(dx: Float) {
        offset = Offset(dx, 0f)
    }
}

/** Walks to waypoint [node], one of [nodes] at random, plus [offset]. */
open class DelayAction(val node: Int, val offset: Offset = Offset(0f, 0f), val flag: Boolean = false) : HostedAction() {
    constructor(nodes: Array<Int>) : this(nodes.random())
}

/** Passes the house door: out when he is hidden, in otherwise. */
open class ExitAction : HostedAction()

/** The scene finishes. */
open class LookAction : HostedAction()

/** Plays a clip once on track 0 and ends when it completes. */
open class PlayAnimation(val clipName: String, val loop: Boolean = false, val queued: Boolean = false) : HostedAction()

/** Sets the clip of later walks ("walk", "run") and ends at once. */
open class AnimationTask(val walkAnimation: String) : HostedAction()

/** Stops and stands; ends at once. */
open class Stand : HostedAction()

/** Ends after [durationMs] milliseconds. */
open class TimedTask(val durationMs: Int) : HostedAction()

/** Builds actions by class. */
class ActionFactory {
    private val makers = mutableMapOf<KClass<out Action>, () -> Action>()

    fun register(type: KClass<out Action>, maker: () -> Action) {
        makers[type] = maker
    }

    fun create(type: KClass<out Action>): Action = checkNotNull(makers[type]).invoke()
}
