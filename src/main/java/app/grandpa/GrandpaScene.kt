package app.grandpa

import action.Action
import action.AnimationTask
import action.DelayAction
import action.ExitAction
import action.Finish
import action.HostedAction
import action.LookAction
import action.MoveBy
import action.PlayAnimation
import action.Stand
import action.TimedTask
import character.ActorHelper
import character.SceneScript
import event.EventBus
import geom.Offset
import geom.Vec3
import hash.NameHash
import interaction.Interaction
import landscape.LandscapeView
import landscape.Stage
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.Skeleton
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scene.SceneHelper
import script.ActorScript
import sound.Sound
import spine.Actor
import village.ActorScript as VillageActorScript
import village.Graph
import village.SharedActions
import village.VillageLandscape
import kotlin.math.abs
import kotlin.random.Random
import kotlin.reflect.KClass

/**
 * The runtime every grandpa scene runs on. Once started by the controller, it calls the scene's
 * hooks in order (set up, activate, queue the opening actions), then every frame of the stage's
 * ticker runs the current action; when the queue is empty it asks the idle hooks for more, and
 * with nothing more queued the scene finishes. Each scene spells the hooks and helpers its own
 * way: every spelling exists here and shares one implementation.
 *
 * [startState] is the scene's start state; 1 means "start in place".
 *
 * The settings the host alone acts on (flip, collisions, inertia, move mode, placement, speed
 * variance, the moving flag, the leave delay) are taken and not kept: nothing here reads them.
 */
abstract class GrandpaScene(
    private val id: String,
    private val controller: VillageHorseController,
    final override val actor: Actor,
    private var startState: Int
) : VillageActorScript(), Action.Host {
    companion object {
        /** World units walked per metre. */
        private const val UNITS_PER_METRE = 100f

        /** The slowest walk, in units per second: no speed setting may stop a walk. */
        private const val MIN_WALK_SPEED = 40f

        /** The house door's waypoint. */
        private const val DOOR_NODE = 2

        fun getBeachSkins(): List<String> = listOf("beach", "beach2")

        fun getStartTracks(): List<Int> = listOf(0, 1)
    }

    /** How a scene moves its figure. */
    enum class MovementType { WALK, INERTIA }

    /** The figure's slots that take colour changes. */
    object ColorSlots {
        fun names(): Array<String> = arrayOf("body", "head", "hand_l", "hand_r")
    }

    /** A lasting event of the scene, finished by name. */
    class ScriptEvent(name: String) : EventBus.Event(name, isLasting = true)

    /** A short pause before setting off. */
    class PauseAction : TimedTask(1500)

    /** Turns the figure to [direction]; ends at once. */
    class SceneAction(val direction: Int) : HostedAction()

    /** Switches later walks to running; ends at once. */
    class RainStartAction : HostedAction()

    /** Switches later walks back to walking; ends at once. */
    class RainStopAction : HostedAction()

    // ---- state -------------------------------------------------------------------------------

    private val queue = ArrayDeque<Action>()
    private var current: Action? = null
    private var actionElapsed = 0f
    private var elapsedMs = 0L
    private val tickListener: (Long) -> Unit = { tick(it) }

    private var speed = 1f
    private var walkScale = 1f
    private var walkAnimation = "walk"
    private var pendingDirection = 2
    private var autoTurn = true
    private var locked = false
    private var poseReset = true
    private var playMode = SceneHelper.PlayMode.FORWARD
    private var currentNode = DOOR_NODE
    private var walkTarget: Offset? = null
    private var walkNode = DOOR_NODE
    private var hideAfterClip = false
    private var doorTransition: Action? = null
    private var walkedUnits = 0f
    private var startTrack = 0
    private var interaction: Interaction? = null
    private val trackNames = Array(4) { "" }
    private val props = mutableMapOf<String, Actor>()
    private val helperActors = mutableListOf<Actor>()
    private val motionVector = Vec3(0f)
    private val ignored = mutableListOf<Any>()

    var isRepeating = false
    @get:JvmName("baseSpeedValue")
    var baseSpeed = 1f
    var walkDirection = 1
    var mixDuration = 0.2f

    /** The figure's offset from its placement. */
    val positionOffset = Offset(0f, 0f)

    // ---- identity, time and speed ------------------------------------------------------------

    override fun getScriptId(): Int = NameHash.of(id)

    override fun getDurationSec(): Float = elapsedTime()

    /** Scales the scene's time by the grandpa's mood level. */
    fun applyMoodLevel(level: Float) {
        speed *= level
    }

    fun elapsedTime(): Float = elapsedMs / 1000f
    fun getElapsed(): Float = elapsedTime()
    fun getElapsedSeconds(): Float = elapsedTime()
    fun getTime(): Float = elapsedTime()
    val rotation: Float get() = elapsedTime()

    @get:JvmName("timeScaleValue")
    val timeScale: Float get() = speed
    fun getTimeScale(): Float = speed
    fun getSpeed(): Float = speed
    fun getDuration(): Float = speed
    val length: Float get() = speed
    fun defaultSpeed(): Float = speed
    fun currentSpeed(): Float = speed
    fun setSpeed(value: Float) {
        speed = value
    }

    @get:JvmName("speedFactorValue")
    @set:JvmName("speedFactorAssign")
    var speedFactor: Float
        get() = speed
        set(value) = setSpeed(value)
    fun speedFactor(): Float = speed
    fun setSpeedFactor(value: Float) = setSpeed(value)
    fun setSpeedVariance(value: Float) {}

    /** The walking speed in metres per second. */
    open val walkSpeedMps: Float get() = scaleFactor
    open val scaleFactor: Float get() = 1f
    fun setWalkScale(value: Float) {
        walkScale = value
    }
    fun getBaseSpeed(): Float = baseSpeed
    fun getWalkTimeScale(): Float = speed * walkScale
    val speedBase: Float get() = baseSpeed
    @get:JvmName("speedMultiplierValue")
    val speedMultiplier: Float get() = walkSpeedMps * walkScale
    fun speedMultiplier(): Float = speedMultiplier
    val runSpeed: Float get() = 2f * speedBase * speedMultiplier
    fun setWalkMode() {
        walkAnimation = "walk"
    }
    fun setRunMode() {
        walkAnimation = "run"
    }

    // ---- the landscape -----------------------------------------------------------------------

    fun getLandscapeView(): LandscapeView = actor.landscapeView
    fun landscapeView(): LandscapeView = getLandscapeView()
    fun getContext(): LandscapeView = getLandscapeView()
    fun getActorContext(): LandscapeView = getLandscapeView()
    fun assetContext(): LandscapeView = getLandscapeView()

    @get:JvmName("landscapeValue")
    val landscape: VillageLandscape get() = getLandscapeView().getLandscape()
    fun getLandscape(): VillageLandscape = landscape
    fun landscape(): VillageLandscape = landscape
    fun getVillage(): VillageLandscape = landscape
    val sceneHost: VillageLandscape get() = landscape
    fun ground(): VillageLandscape = landscape

    @get:JvmName("landscapeStage")
    val stage: Stage get() = getLandscapeView().getStage()
    fun stage(): Stage = stage
    fun getContainer(): Container = stage.container()

    @get:JvmName("worldValue")
    val world get() = getLandscapeView().getWorld()
    fun getWorld() = world

    fun environment(): Environment = chance
    fun getRandom(): Environment = chance
    fun random(): Environment = chance
    private val chance by lazy { Environment(core.Environment.randomSeed().toInt() + NameHash.of(id)) }

    /** The scene's random numbers, and whether they are drawn by day. */
    inner class Environment(seed: Int) : Random() {
        private val source = Random(seed)
        override fun nextBits(bitCount: Int): Int = source.nextBits(bitCount)
        fun nextIntBetween(from: Int, to: Int): Int = nextInt(from, to + 1)
        fun isDay(): Boolean = !getLandscapeView().getLandscapeContext().light.isNight()
    }

    /** The grandpa's needs, as the controller keeps them. */
    fun getSpineMood() = controller.getNeeds()

    // ---- events ------------------------------------------------------------------------------

    @get:JvmName("eventBusValue")
    val eventBus: EventBus get() = getLandscapeView().eventBus
    fun eventBus(): EventBus = eventBus
    fun getEventBus(): EventBus = eventBus
    fun getEvents(): EventBus = eventBus
    fun getRequestCode(): Int = 1
    fun isDebugLogEnabled(): Boolean = core.DebugFlags.isDebug
    fun getInteraction(): Interaction? = interaction
    fun setInteraction(value: Interaction?) {
        interaction = value
    }
    fun updateInteraction() {
        interaction?.update()
    }

    // ---- the life cycle ----------------------------------------------------------------------

    override fun doStart() {
        // Set up props and helper actors.
        onCreate(); onAttach(); setupActor(); made(); createActors(); createActor(); buildScene()
        attach(); subscribeEvents()
        // Activate.
        onActivate()
        // Queue the opening actions.
        enter(); onStart(); onBegin(); planActions(); updateFrame(); setupScene(); initBehaviors(); performRainAction()
        if (!isRunning) return
        // The props the queued actions wait for are made once the start has looked for kept ones
        // (GrandpaSnowman keeps a finished snowman and builds a new one only when none is kept).
        onPrepare()
        stage.ticker.add(tickListener)
    }

    override fun doFinish() = end()

    override fun doCancel() = end()

    private fun end() {
        stage.ticker.remove(tickListener)
        onDispose(); dispose(); onDetach(); disposeActors(); playMusic()
    }

    private fun tick(ms: Long) {
        if (!isRunning) return
        elapsedMs += ms
        val dt = ms / 1000f
        onUpdate(ms)
        onTick(ms)
        actor.getSpine().state.update(dt)
        helperActors.forEach { it.getSpine().state.update(dt) }
        props.values.forEach { it.getSpine().state.update(dt) }
        runActions(dt)
    }

    /** Runs the current action's frame; starts the next ones as they end; asks the idle hooks once. */
    private fun runActions(dt: Float) {
        var idleAsked = false
        var frame = dt
        while (isRunning) {
            val action = current
            if (action == null) {
                if (queue.isEmpty()) {
                    if (idleAsked) return
                    idleAsked = true
                    askIdle()
                    if (queue.isEmpty()) {
                        if (!isRepeating) finish()
                        return
                    }
                }
                makeCurrent(passDoorFirst(queue.removeFirst()))
                frame = 0f
                continue
            }
            if (action.isFinished) {
                current = null
                continue
            }
            if (frame == 0f) return
            actionElapsed += frame
            action.update(frame)
            action.tick(frame)
            action.onUpdate(frame)
            frame = 0f
            if (!action.isFinished) return
        }
    }

    /** A walk that starts while he is hidden in the house passes the door first. */
    private fun passDoorFirst(next: Action): Action =
        if ((next is MoveBy || next is DelayAction) && !actor.isVisible) ExitAction().also { queue.addFirst(next) } else next

    private fun makeCurrent(action: Action) {
        current = action
        actionElapsed = 0f
        action.host = this
        startAction(action)
        applyAttachments(action)
        poseReset = false
        action.start()
        action.activate()
        action.onStart()
        action.onEnter()
    }

    private fun askIdle() {
        onIdle(); updateBehavior(); populateQueue(); chooseBehaviors(); queueAnimations(); scheduleIdle(); queueSwimTasks()
    }

    // Set-up hooks, called once.
    open fun onCreate() {}
    open fun onPrepare() {}
    open fun onAttach() {}
    open fun setupActor() {}
    open fun made() {}
    open fun createActors() {}
    open fun createActor() {}
    open fun buildScene() {}
    open fun attach() {}
    open fun subscribeEvents() {}

    // Activation.
    open fun onActivate() {}

    // Opening hooks: they queue the first actions.
    open fun enter() {}
    open fun onStart() {}
    open fun onBegin() {}
    open fun planActions() {}
    open fun updateFrame() {}
    open fun setupScene() {}
    open fun initBehaviors() {}
    open fun performRainAction() {}

    // Frame hooks, every frame (ms).
    open fun onUpdate(dt: Long) {}
    open fun onTick(dt: Long) {}

    // Hooks called when an action becomes current.
    open fun startAction(v: Action) {}
    open fun applyAttachments(action: Action) {}

    // Idle hooks, called when the queue is empty.
    open fun onIdle() {}
    open fun updateBehavior() {}
    open fun populateQueue() {}
    open fun chooseBehaviors() {}
    open fun queueAnimations() {}
    open fun scheduleIdle() {}
    open fun queueSwimTasks() {}

    // End hooks, called when the scene ends.
    open fun onDispose() {}
    open fun dispose() {}
    open fun onDetach() {}
    open fun disposeActors() {}
    open fun playMusic() {}

    open fun setupBehaviors() {}
    open fun getSortOrder(): Int = 1
    open fun getInitialState(): Int = 0
    open fun getDefaultStage(): Int = 0
    open fun getStartTrack(): Int = startTrack
    fun setStartTrack(value: Int) {
        startTrack = value
    }
    open fun isInterruptible(baseAnim: String): Boolean = !locked

    // ---- the action queue --------------------------------------------------------------------

    /** Appends [v]; a [Finish] ends the current action instead. */
    open fun runAction(v: Action) {
        if (v is Finish) current?.finish() else queue.addLast(v)
    }
    fun addAction(v: Action) = runAction(v)
    fun enqueueAction(v: Action) = runAction(v)
    fun addTask(v: Action) = runAction(v)
    fun switchTo(v: Action) = runAction(v)
    fun finish(v: Action) = runAction(v)

    /** Puts [v] first; a [Finish] ends the current action instead. */
    fun insertTask(v: Action) {
        if (v is Finish) current?.finish() else queue.addFirst(v)
    }

    fun enqueueCallback(callback: () -> Unit) = runAction(object : Action() {
        override fun start() {
            callback()
            finish()
        }
    })
    fun enqueueAnimation(name: String) = runAction(PlayAnimation(name))

    fun clearActions() = queue.clear()
    fun cancelActions() = clearActions()
    fun removeActions(predicate: (Action) -> Boolean) {
        queue.removeAll(predicate)
    }
    fun removeActionsIf(predicate: (Action) -> Boolean) = removeActions(predicate)
    /** Drops the current action and what is queued. */
    fun stopCurrentAction() {
        if (!isInterruptible(trackNames[0])) return
        queue.clear()
        current?.finish()
    }

    /** The current action's class; [Action] itself when none is current. */
    fun getActionClass(): KClass<out Action> = current?.let { it::class } ?: Action::class
    fun currentActionClass() = getActionClass()
    fun getCurrentActionClass() = getActionClass()
    fun currentTaskClass() = getActionClass()

    /** Something is under way, or queued after the door transition he comes out by (which does not count). */
    fun isBusy(): Boolean = current != null || queue.indexOf(doorTransition) < queue.lastIndex
    fun isHurrying() = isBusy()
    fun isInHurry() = isBusy()
    fun hasActiveAction() = isBusy()
    fun hasPendingWalk() = isBusy()
    fun isMoving() = isBusy()
    fun setMoving(value: Boolean) {}

    /** Whether the pose was reset since the last action started. */
    fun needsReset(): Boolean = poseReset
    fun setDelay(seconds: Float) {}

    // ---- start state -------------------------------------------------------------------------

    fun hasFlag(n: Int) = startState == n
    fun hasStartFlag(n: Int) = hasFlag(n)
    fun hasState(n: Int) = hasFlag(n)
    fun hasPosition(n: Int) = hasFlag(n)
    fun isAtStage(n: Int) = hasFlag(n)
    fun hasTrack(n: Int) = hasFlag(n)
    fun isTrackPlaying(n: Int) = hasFlag(n)
    fun isPlaying(n: Int) = hasFlag(n)
    fun getStage(): Int = startState
    fun setStage(n: Int) {
        startState = n
    }
    fun setTrack(n: Int) = setStage(n)

    // ---- the built-in actions ----------------------------------------------------------------

    override fun begin(action: Action) {
        when (action) {
            is MoveBy -> startWalk(action.node, if (action.mode == MoveBy.MoveMode.MOVE_OFFSET) action.offset else Offset(0f))
            is DelayAction -> startWalk(action.node, action.offset)
            is ExitAction -> passDoor()
            is LookAction -> {
                action.finish()
                finish()
            }
            is PlayAnimation -> playAnimation(0, action.clipName, action.loop, action.queued)
            is AnimationTask -> walkAnimation = action.walkAnimation
            is RainStartAction -> setRunMode()
            is RainStopAction -> setWalkMode()
            is Stand -> clearMovement()
            is SharedActions.ClearAction -> clearFigure()
            is SceneHelper.ResetPoseTask, is ActorScript.Reset -> resetFigure()
            is SceneHelper.SetStateTask -> setStage(action.state)
            is ActorScript.FaceDirection -> setFacing(action.direction)
            is SceneAction -> setFacing(action.direction)
            is SceneScript.RepeatAction -> repeat(action.times) { askIdle() }
        }
        if (action !is TimedTask && action !is MoveBy && action !is DelayAction && action !is ExitAction &&
            action !is PlayAnimation
        ) {
            action.finish()
        }
    }

    override fun step(action: Action, dt: Float) {
        when (action) {
            is TimedTask -> if (actionElapsed * 1000f >= action.durationMs) action.finish()
            is MoveBy, is DelayAction -> walkStep(dt)
            is ExitAction, is PlayAnimation -> updateTrack(0, dt) {
                if (hideAfterClip) actor.isVisible = false
                hideAfterClip = false
            }
        }
    }

    // ---- walking and places ------------------------------------------------------------------

    fun getGraph(): Graph = landscape.getGraph()
    fun markers(): Array<Graph.Node> = Array(getGraph().size) { getGraph().getNode(it) }
    fun getSpinePoints(): Graph = getGraph()
    fun getCurrentNode(): Int = currentNode
    fun isAtPoint(n: Int): Boolean = currentNode == n
    fun getDistance(): Float = walkedUnits / UNITS_PER_METRE

    val position: Offset get() = Offset(actor.worldX, actor.worldZ)

    private fun nodePosition(n: Int): Offset = getGraph().getNode(n).getPosition().copy()

    /** Puts the figure at [n] plus [offset] at once, shown. */
    private fun place(n: Int, offset: Offset = Offset(0f)) {
        val p = nodePosition(n) + offset
        actor.worldX = p.x
        actor.worldZ = p.y
        actor.isVisible = true
        currentNode = n
    }

    fun walkToPoint(n: Int) = place(n)
    fun walkTo(n: Int) = place(n)
    fun teleport(n: Int) = place(n)
    fun teleportWithOffset(n: Int, offset: Offset) = place(n, offset)
    fun placeAt(n: Int) = place(n)
    fun placeAt(n: Int, offset: Offset) = place(n, offset)
    fun placeAt(n: Int, dx: Float, dz: Float) = place(n, Offset(dx, dz))
    fun placeAtSpot(n: Int) = place(n)
    fun spawnAt(n: Int) = place(n)
    fun placeAtHome() = place(DOOR_NODE)
    fun placeFacing(n: Int, offset: Offset) = place(n, offset)
    fun setPose(n: Int) = place(n)
    fun moveTo(n: Int, dx: Float) = place(n, Offset(dx, 0f))
    fun setOffsetX(n: Int, dx: Float) = place(n, Offset(dx, 0f))
    fun setPosition(p: Offset) {
        actor.worldX = p.x
        actor.worldZ = p.y
        actor.isVisible = true
    }

    /** He is in the house: the door transition brings him out before the first walk. */
    private fun comeOut() {
        resetFigure()
        place(DOOR_NODE)
        actor.isVisible = false
        doorTransition = ExitAction().also { runAction(it) }
    }

    fun walkIn() = comeOut()
    fun startWalking() = comeOut()
    fun enterIdle() = comeOut()
    fun resetPose() = comeOut()
    fun setInitialPose() = comeOut()
    fun resetActor() = comeOut()
    fun spawnDefault() = comeOut()
    fun resetTrack() = comeOut()
    fun resetState() = resetFigure()
    fun prepareEnter() = resetFigure()
    fun prepareStanding() = resetFigure()

    /** The actor stands still in his default pose, shown. */
    private fun resetFigure() {
        clearMovement()
        actor.getSpine().state.clearTracks()
        trackNames.fill("")
        locked = false
        poseReset = true
        actor.isVisible = true
    }

    /** Drops props, restores colours, clears the tracks and hides him. */
    private fun clearFigure() {
        props.keys.toList().forEach { removeSprite(it) }
        restoreColors()
        actor.getSpine().state.clearTracks()
        trackNames.fill("")
        clearMovement()
        actor.isVisible = false
    }

    fun clearMovement() {
        walkTarget = null
        state = ""
        motionVector.getData().fill(0f)
    }

    private fun startWalk(node: Int, offset: Offset) {
        val target = nodePosition(node) + offset
        val distance = (target - position).length()
        if (autoTurn && target.x != actor.worldX) setFacing(if (target.x < actor.worldX) 1 else 2)
        val turn = mapWalkAnimation(trackNames[0], true)
        state = "walk"
        val clip = getAnimName(distance, abs(target.y - actor.worldZ) > abs(target.x - actor.worldX))
        if (turn != null) {
            playAnimation(0, turn, false)
            playAnimation(0, clip, true, true)
        } else {
            playAnimation(0, clip, true)
        }
        walkTarget = target
        walkNode = node
        actor.isVisible = true
    }

    private fun walkStep(dt: Float) {
        val target = walkTarget ?: return run { current?.finish() }
        val clip = trackNames[0]
        var units = groundSpeed(clip) * UNITS_PER_METRE
        if (walkAnimation == "run") units *= 2f
        val step = maxOf(units, MIN_WALK_SPEED) * dt
        val toGo = target - position
        val distance = toGo.length()
        if (distance <= step) {
            actor.worldX = target.x
            actor.worldZ = target.y
            walkedUnits += distance
            currentNode = walkNode
            clearMovement()
            current?.finish()
            return
        }
        val move = toGo * (step / distance)
        actor.worldX += move.x
        actor.worldZ += move.y
        walkedUnits += step
        motionVector.getData()[0] = move.x / dt / UNITS_PER_METRE
        motionVector.getData()[2] = move.y / dt / UNITS_PER_METRE
    }

    /** The movement state: "walk" while a move plays. */
    @get:JvmName("stateValue")
    var state: String = ""
    fun getState(): String = state

    // Velocity (x, y, z) in metres per second.
    fun getVelocity(): Vec3 = motionVector
    fun getSpeedVector(): Vec3 = motionVector
    fun targetTransform(): Vec3 = motionVector
    fun motion(): Vec3 = motionVector
    /** The ground speed of the clip on track 0, in metres per second. */
    val velocity: Float get() = groundSpeed(trackNames[0])
    val acceleration: Float get() = 4f

    /** Eases the velocity toward [v] (x, z) at [accel] per second and moves the figure by it. */
    fun moveTowards(v: Offset, accel: Float, dt: Float) {
        val data = motionVector.getData()
        val k = minOf(1f, accel * dt)
        data[0] += (v.x - data[0]) * k
        data[2] += (v.y - data[2]) * k
        advanceTime(dt)
    }
    fun moveBy(v: Offset, accel: Float, dt: Float) = moveTowards(v, accel, dt)

    /** Moves the figure by its velocity for [dt] seconds. */
    fun advanceTime(dt: Float) {
        val data = motionVector.getData()
        actor.worldX += data[0] * UNITS_PER_METRE * dt
        actor.worldZ += data[2] * UNITS_PER_METRE * dt
    }

    /** The spacing of the village's waypoints, in metres. */
    val width: Float get() = VillageLandscape.WIDTH / getGraph().size / UNITS_PER_METRE

    /** The walk-speed hooks answer in metres per second (1 is the normal walk). */
    private fun groundSpeed(clip: String): Float = getWalkSpeed(clip, walkSpeedMps * baseSpeed * walkScale * speed)

    // ---- facing ------------------------------------------------------------------------------

    fun setFacing(d: Int) {
        pendingDirection = d
        actor.direction = d
    }
    fun setDirection(d: Int) {
        pendingDirection = d
    }
    fun applyDirection() {
        actor.direction = pendingDirection
    }
    fun updateDirection() = applyDirection()
    @get:JvmName("facingValue")
    val facing: Int get() = actor.direction
    fun facing(): Int = facing
    fun getDirection(): Int = facing
    fun setAutoTurn(value: Boolean = true) {
        autoTurn = value
    }
    fun setFlipped(value: Boolean) {}
    fun setLocked(value: Boolean = true) {
        locked = value
    }
    fun setCollidable(value: Boolean) {}
    fun ignoredObstacles(): MutableList<Any> = ignored
    fun setInertia(value: ActorHelper.Inertia) {}
    fun setMoveMode(value: MovementType) {}
    fun setPlacement(nodes: List<Int>) {}

    // ---- animations --------------------------------------------------------------------------

    /** The actor's spine. */
    fun spineObject(): SpineObject = actor.getSpine()
    fun getSpineObject(): SpineObject = spineObject()
    fun skeleton(): SpineObject = spineObject()
    fun getSkeleton(): Skeleton = spineObject().getSkeleton()
    @get:JvmName("spineObjectValue")
    val spineObject: SpineObject get() = spineObject()
    val figure: Actor get() = actor

    fun setSkin(name: String) {
        actor.getSpine().getSkeleton().setSkin(name)
    }
    fun setSkinName(name: String) = setSkin(name)
    fun setScale(value: Float) {
        actor.scale = value
    }
    fun playRandom(mode: SceneHelper.PlayMode) {
        playMode = mode
    }
    val animPrefix: String get() = "rotation"

    /** Clip names per track. */
    @get:JvmName("currentAnimationsValue")
    val currentAnimations: Array<String> get() = trackNames
    fun getBaseAnimations(): Array<String> = trackNames
    fun getTrackNames(): Array<String> = trackNames
    fun getTrackAnims(): Array<String> = trackNames
    fun pickSimpleAction(): Array<String> = trackNames

    fun getTrackEntries(): Array<SpineTrackEntry?> = Array(trackNames.size) { actor.getSpine().state.getCurrent(it) }
    fun trackEntries(): Array<SpineTrackEntry?> = getTrackEntries()

    /**
     * Plays [name] on [track]: after the current clip when [holdPrevious], locked when [immediate].
     * Every clip change comes here, at the rate and blend the scene's hooks give.
     */
    open fun setAnimation(
        trackIndex: Int,
        animName: String,
        loop: Boolean,
        holdPrevious: Boolean = false,
        immediate: Boolean = false,
        delaySec: Float = 0f,
        offsetSec: Float = 0f
    ): SpineTrackEntry? {
        val previous = trackNames[trackIndex]
        val between = if (holdPrevious) null else getNextAnimations(previous, animName)
        if (between != null) {
            between.forEachIndexed { i, clip -> playClip(trackIndex, clip, false, i > 0, 0f) }
        }
        val entry = playClip(trackIndex, animName, loop, holdPrevious || between != null, delaySec)
        if (entry != null) {
            entry.mixDuration = getTransitionTime(previous, animName)
            entry.trackTime = if (playMode == SceneHelper.PlayMode.RANDOM_FORWARD) {
                chance.nextFloat() * entry.trackDuration
            } else {
                offsetSec
            }
        }
        if (immediate) locked = true
        trackNames[trackIndex] = animName
        return entry
    }

    private fun playClip(track: Int, name: String, loop: Boolean, queued: Boolean, delaySec: Float): SpineTrackEntry? {
        val animState = actor.getSpine().state
        val entry = if (queued && animState.getCurrent(track) != null) {
            animState.addAnimation(track, name, loop, delaySec)
        } else {
            animState.setAnimation(track, name, loop)
        }
        entry?.timeScale = getFrameScaleFor(track, name)
        return entry
    }

    fun playAnimation(track: Int, name: String, loop: Boolean, queued: Boolean = false, lock: Boolean = false) =
        setAnimation(track, name, loop, queued, lock)
    fun startAnimation(track: Int, name: String, loop: Boolean, queued: Boolean = false, lock: Boolean = false) =
        playAnimation(track, name, loop, queued, lock)
    fun playAnimationOn(track: Int, name: String, loop: Boolean, queued: Boolean = false, lock: Boolean = false) =
        playAnimation(track, name, loop, queued, lock)
    fun playAnimationSequence(track: Int, name: String, loop: Boolean, queued: Boolean = false, lock: Boolean = false) =
        playAnimation(track, name, loop, queued, lock)

    /** Ends the current action when the clip on [track] completes (or is gone), after [then]. */
    fun updateTrack(track: Int, dt: Float, then: (() -> Unit)? = null) {
        val entry = actor.getSpine().state.getCurrent(track)
        if (entry == null || entry.isComplete) {
            then?.invoke()
            current?.finish()
        }
    }
    fun tickAnimation(track: Int, dt: Float, then: (() -> Unit)? = null) = updateTrack(track, dt, then)
    fun advanceTrack(track: Int, dt: Float, then: (() -> Unit)? = null) = updateTrack(track, dt, then)
    fun trackUpdate(track: Int, dt: Float, then: (() -> Unit)? = null) = updateTrack(track, dt, then)
    fun schedule(track: Int, dt: Float, then: (() -> Unit)? = null) = updateTrack(track, dt, then)
    fun updateUntil(dt: Float, done: () -> Boolean) {
        if (done()) current?.finish()
    }

    // The clip's rate: each hook falls through to the next.
    open fun getFrameScaleFor(track: Int, name: String): Float = getFrameRate(track, name)
    open fun getFrameRate(index: Int, name: String): Float = animationSpeed(index, name)
    open fun animationSpeed(track: Int, name: String): Float = getAnimationScale(track, name)
    open fun getAnimationScale(i: Int, name: String): Float = getNamedSpeed(i, name)
    open fun getNamedSpeed(track: Int, name: String): Float = getSpeedScale(track, name)
    open fun getSpeedScale(trackIndex: Int, animName: String): Float = getSpeedFor(trackIndex, animName)
    open fun getSpeedFor(trackIndex: Int, animation: String): Float = getAnimationDelay(animation, 1f)
    open fun getAnimationDelay(trackName: String, delay: Float): Float = getHeadScale(trackName)
    open fun getHeadScale(headAnim: String): Float = 1f

    // The blend between two clips.
    open fun getTransitionTime(cur: String, next: String): Float = mixDuration(cur, next)
    open fun mixDuration(cur: String, next: String): Float = getTransitionDuration(cur, next)
    open fun getTransitionDuration(cur: String, next: String): Float = getMixDuration(cur, next)
    open fun getMixDuration(cur: String, next: String): Float = mixDuration

    // The turn clip played before a walk, if any.
    open fun mapWalkAnimation(walkAnim: String, wind: Boolean): String? = rotationAnimation(walkAnim, wind)
    open fun rotationAnimation(walkAnim: String, forward: Boolean): String? = getNextAnimation(walkAnim, forward)
    open fun getNextAnimation(walkAnim: String, isDayTime: Boolean): String? =
        getRotationAnim(walkAnim, isDayTime).ifEmpty { null }
    open fun getRotationAnim(walkAnim: String, z: Boolean): String = resolveAnimation(walkAnim, z)
    open fun resolveAnimation(walkAnim: String, isAction: Boolean): String = resolveWalkAnim(walkAnim, isAction)
    open fun resolveWalkAnim(walkAnim: String, flag: Boolean): String = ""

    // The walk clip and its speed.
    open fun getAnimName(distance: Float, z: Boolean): String = getAnimationName(distance, z)
    open fun getAnimationName(deltaDistance: Float, isAction: Boolean): String =
        getCurrentAnimation(deltaDistance, isAction)
    open fun getCurrentAnimation(trackTime: Float, isTrackComplete: Boolean): String = walkAnimation
    open fun getWalkSpeed(name: String, defaultSpeed: Float): Float = getAnimationSpeed(name, defaultSpeed)
    open fun getAnimationSpeed(name: String, presetSpeed: Float): Float = presetSpeed

    // In-between clips from one clip to the next.
    open fun getNextAnimations(cur: String, next: String): Array<String>? = null

    // ---- the door ----------------------------------------------------------------------------

    open fun getEnterAnim(index: Int): Pair<String, String> = createEnterTransition(index)
    open fun createEnterTransition(fromIndex: Int): Pair<String, String> = createHomeInTransition(fromIndex)
    open fun createHomeInTransition(place: Int): Pair<String, String> = Pair("home_in", "open_home_in")
    open fun getExitAnim(ok: Boolean): Pair<String, String> = createExitTransition(ok)
    open fun createExitTransition(full: Boolean): Pair<String, String> = createHomeOutTransition(full)
    open fun createHomeOutTransition(full: Boolean): Pair<String, String> = Pair("home_out", "open_home_out")

    /** Out of the house when he is hidden, in otherwise; ends when his clip completes. */
    private fun passDoor() {
        val clips = if (!actor.isVisible) {
            place(DOOR_NODE)
            getEnterAnim(DOOR_NODE)
        } else {
            hideAfterClip = true
            getExitAnim(true)
        }
        playAnimation(0, clips.first, false)
        getVillage().getDoor().setAnimation(clips.second, speed)
        getVillage().getDoor().addAnimation("idle", speed, true)
    }

    // ---- props and helper actors -------------------------------------------------------------

    /** Shows the prop [name] on the figure, at [offset]. */
    fun addSprite(
        track: Int, slot: Int, name: String, skin: String?, alpha: Float, scale: Float, offset: Offset,
        pivot: Offset = Offset(0f), speed: Float = 0f, rotation: Float = 0f
    ) {
        removeSprite(name)
        val prop = Actor(getLandscapeView())
        prop.name = name
        prop.worldX = actor.worldX + offset.x
        prop.worldY = actor.worldY + offset.y
        prop.worldZ = actor.worldZ
        prop.isVisible = true
        actor.addChild(prop)
        props[name] = prop
    }
    fun attachProp(
        track: Int, slot: Int, name: String, skin: String?, alpha: Float, scale: Float, offset: Offset,
        pivot: Offset = Offset(0f), speed: Float = 0f, rotation: Float = 0f
    ) = addSprite(track, slot, name, skin, alpha, scale, offset, pivot, speed, rotation)
    fun placeObject(track: Int, slot: Int, name: String, skin: String?, alpha: Float, scale: Float, offset: Offset) =
        addSprite(track, slot, name, skin, alpha, scale, offset)
    fun startTween(track: Int, slot: Int, name: String, skin: String?, alpha: Float, scale: Float, offset: Offset) =
        addSprite(track, slot, name, skin, alpha, scale, offset)

    fun removeSprite(name: String) {
        val prop = props.remove(name) ?: return
        actor.removeChild(prop)
    }
    fun detachProp(name: String) = removeSprite(name)
    fun hideObject(name: String) = removeSprite(name)
    fun attachActor(name: String) {
        stage.container().children.filterIsInstance<Actor>().firstOrNull { it.name == name }?.let { actor.addChild(it) }
    }

    /** A helper actor of the scene, playing [animation], set up by [onReady] once loaded. */
    fun createProp(name: String, animation: String, scale: Float, onReady: (Actor) -> Unit = {}): Actor {
        val prop = Actor(getLandscapeView())
        prop.name = name
        prop.scale = scale
        prop.isVisible = false
        prop.getSpine().state.setAnimation(0, animation, true)
        helperActors.add(prop)
        actor.addChild(prop)
        prop.whenLoaded { onReady(it) }
        return prop
    }
    fun createActor(name: String, animation: String, ratio: Float = 1f) = createProp(name, animation, ratio)
    fun createSpineActor(name: String, animation: String, scale: Float, onReady: (Actor) -> Unit = {}) =
        createProp(name, animation, scale, onReady)

    /** Plays [animation] on the prop [name] at [speed]. */
    fun setAnimation(name: String, animation: String, speed: Float) {
        val prop = props[name] ?: createProp(name, animation, 1f).also { props[name] = it }
        prop.getSpine().state.setAnimation(0, animation, true)?.timeScale = speed
    }

    /** Sets the figure's skin, attachments and clip for a ride on [name]. */
    fun configureSpine(
        name: String, skin: String, scaleX: Float, scaleY: Float, x: Float, y: Float, rotation: Float,
        offsetY: Float, pivotX: Float, pivotY: Float, loop: Boolean, slot: String
    ) {
        actor.getSpine().getSkeleton().setSkin(skin)
        actor.getSpine().setAttachment(slot, name)
    }

    /** Empties the given slots. */
    fun resetSlots(vararg slots: String) {
        slots.forEach { actor.getSpine().setAttachment(it, "") }
    }

    fun restoreColors() {
        actor.getSpine().resetColorTransforms()
    }

    // ---- sounds ------------------------------------------------------------------------------

    fun playSound(name: String) = playSound(createSound(name))
    fun playSound(sound: Sound) {
        sound.play()
    }
    fun createSound(name: String): Sound = sceneHost.soundManager.loadSound(name)
    fun queueCommand(sound: Sound) = playSound(sound)
    fun playSoundDelayed(delayMs: Long, sound: Sound) {
        threading.currentThread()?.setTimeout({ playSound(sound) }, delayMs)
    }
}

/** The actor's spine; a scene's own `spine` or `getSpine()` takes precedence. */
val GrandpaScene.spine: SpineObject
    @JvmName("spineOf") get() = actor.getSpine()
fun GrandpaScene.getSpine(): SpineObject = actor.getSpine()

/** The village's waypoints, as a scene's own `points` would list them. */
val GrandpaScene.points: Array<Offset> get() = Array(getGraph().size) { getGraph().getNode(it).getPosition().copy() }

/** The scene's random numbers; a scene's own `random` takes precedence. */
val GrandpaScene.random: Random get() = getRandom()
