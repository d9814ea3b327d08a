/*
 * Drives a swimming scene, with a duck variant when isDuck is true. enter places the actor at spot
 * 2, queues a walk-in or run-in that depends on mood.isOutdoor and the stage, and then subscribes
 * to rain events. queueSwimTasks builds the main routine from mood activity and randomness by
 * chaining the inner Action classes; these play spine clips on track 0, move the actor and drive
 * two splash actors. The inner tasks share the targetX and direction fields, the stage and
 * currentAnimation, which the overridden timing hooks read. A rain event replaces the queue with a
 * path that leaves the water and exits.
 */
package app.grandpa

import spine.Actor
import event.EventBus.Event
import event.EventBus.EventListener
import geom.Offset
import mood.Mood
import sound.Sound
import action.Action
import action.AnimationTask
import action.ExitAction
import action.Finish
import action.LookAction
import action.MoveBy
import action.TimedTask
import village.SharedActions.WaitAction
import threading.currentThread
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign
import village.SharedActions.ClearAction
import scene.SceneHelper.ResetPoseTask

/**
 * isDuck selects the duck clips and task chains throughout. mood feeds the swim count, the float
 * times and the outdoor or indoor branch in enter.
 */
class GrandpaSwimming(
    controller: VillageHorseController,
    actor: Actor,
    private val isDuck: Boolean,
    private val mood: Mood,
    startState: Int = 0,
) : GrandpaScene("grandpa_swimming", controller, actor, startState), EventListener<Event> {

    /**
     * Set in createActors and positioned by DiveTask, SurfaceTask and JumpTask. Because it is
     * lateinit, reading it before createActors has run throws.
     */
    private lateinit var splashActor: Actor
    /**
     * Looping splash that trails the actor during SwimTask. DiveTask, SurfaceTask and TryWaterTask
     * set its spine alpha to 0 on every update.
     */
    private lateinit var splashLoopActor: Actor
    /**
     * Loaded in enter, so JumpTask's sound calls need enter to have run first.
     */
    private lateinit var splashSound: Sound
    /**
     * Computed once at construction from timeScale. getSpeedFor returns it for the four swimming
     * loops; for example, timeScale 2 gives 0.5.
     */
    private val speedScale = 1f / timeScale

    private val splashSpine
        get() = splashActor.spineObject

    private val splashLoopSpine
        get() = splashLoopActor.spineObject

    /**
     * Set only by the duck mode tasks, to duck/walk or duck/run. While it is non-null, it
     * overrides getCurrentAnimation and selects the speed branch in getAnimationDelay.
     */
    private var currentAnimation: String? = null

    /**
     * Shared by SwimTask, DuckSwimTask, DuckSlideTask and DuckSitBackTask. Each of them overwrites
     * both fields in onStart and compares actor.worldX against them in onUpdate.
     */
    private var targetX = 0f
    private var direction = 0f

    /**
     * The duck always starts on track 0, ignoring the random track picked in init.
     */
    override fun getStartTrack(): Int {
        if (isDuck) return 0
        return super.getStartTrack()
    }

    init {
        setMoveMode(MovementType.INERTIA)
        // Picks a random start track from the GrandpaScene list. For the duck, getStartTrack
        // ignores it.
        setStartTrack(GrandpaScene.getStartTracks().random())
    }

    override fun createActors() {
        super.createActors()
        // The one-shot splash and the looping splash are created after the base actors, each with
        // its own scale ratio.
        splashActor = createActor("water_pluh", "animation", ratio = 0.78124994f)
        splashLoopActor = createActor("water_splash", "animation", ratio = 0.23437499f)
        splashActor.name = "splash"
        splashLoopActor.name = "splash_loop"
    }

    /**
     * Quack always uses a 0.1 delay. When the track is the pinned currentAnimation, run tracks use
     * runSpeed and all other tracks use speedBase times speedMultiplier (for example, 1.0 times
     * 1.5 gives 1.5). Every other track falls back to the base delay.
     */
    override fun getAnimationDelay(trackName: String, delay: Float): Float {
        if (trackName == "duck/krya_krya") return 0.1f
        if (trackName == currentAnimation) {
            return if (trackName.contains("run")) {
                runSpeed
            } else {
                speedBase * speedMultiplier
            }
        }

        return super.getAnimationDelay(trackName, delay)
    }

    override fun createHomeInTransition(place: Int): Pair<String, String> {
        // The duck uses its own home-in clip, paired with open_home_in. Otherwise the base pair
        // for the place is used.
        if (isDuck) return Pair("duck/home_in", "open_home_in")
        return super.createHomeInTransition(place)
    }

    override fun createHomeOutTransition(full: Boolean): Pair<String, String> {
        if (isDuck) return Pair("duck/home_out", "open_home_out")
        return super.createHomeOutTransition(full)
    }

    /**
     * Checks run in order. Float, swim and any home_out clip cut in with 0. Swim_start blends over
     * 0.2 and run over 0.3. Leaving swim for idle takes 0.5, and the second duck idle takes 0.8.
     * For example, any clip going to swim_start gets 0.2.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (next == "swimming/float") {
            return 0.0f
        }

        if (next == "swimming/swim_start") {
            return 0.2f
        }

        if (next == "swimming/swim") {
            return 0.0f
        }

        if (next == "swimming/run") {
            return 0.3f
        }

        if (cur == "swimming/swim" && next == "swimming/idle") {
            return 0.5f
        }

        if (next == "duck/swimming_idle2") {
            return 0.8f
        }
        if (next.contains("home_out")) {
            return 0f
        }

        return super.getTransitionTime(cur, next)
    }

    /**
     * Reacts only to events of type rain. It also does nothing once either come-ashore task is
     * current, so repeated rain does not requeue the exit.
     */
    fun onRainEvent(event: Event) {
        if (event.type != "rain") {
            return
        }

        if (currentTaskClass() in listOf(ComeAshoreTask::class, DuckComeAshoreTask::class)) {
            return // already coming ashore
        }

        // Drops the queued swim plan before the exit path is built below.
        clearActions()
        addTask(AnimationTask("walk"))

        // Re-adds a jump or a water test when one of them is the current task.
        when (currentTaskClass()) {
            JumpTask::class -> addTask(JumpTask())
            TryWaterTask::class -> addTask(TryWaterTask())
        }

        // The return path is queued only while a wait or a swim task is current. The walk-in tasks
        // that enter queues (TryWaterTask, HomeRunOutTask and the duck mode switches) are
        // excluded.
        if (currentTaskClass() in listOf(WaitAction::class) || currentTaskClass() in TASK_CLASSES && currentTaskClass() !in listOf(TryWaterTask::class, HomeRunOutTask::class, DuckSetModeRunTask::class, DuckSetModeWalkTask::class)) {
            if (isDuck) {
                // The duck turns with flip 0 (stage 1), swims to offset 90 past spot 18 and climbs
                // out.
                addTask(DuckFlipTask(0))
                addTask(DuckSwimTask(90))
                addTask(DuckComeAshoreTask())
            } else {
                // From a dive or a wait, the actor surfaces on track 0 first. At stage 2, it dives
                // and then surfaces. It then swims to offset 140 and idles 500 before coming
                // ashore.
                if (currentTaskClass() == DiveTask::class || currentTaskClass() == WaitAction::class) {
                    addTask(SurfaceTask(0))
                } else if (getStage() == 2) {
                    addTask(DiveTask())
                    addTask(SurfaceTask(0))
                }
                addTask(SwimTask(140))
                addTask(IdleSwimTask(500))
                addTask(ComeAshoreTask())
            }
        }

        // Common exit: move to spot 2, exit, clear and look. Finish is inserted rather than
        // appended.
        addTask(MoveBy(2, MoveBy.MoveMode.MOVE))
        addTask(ExitAction())
        addTask(ClearAction())
        addTask(LookAction())
        insertTask(Finish())
    }

    override fun queueSwimTasks() {
        addTask(JumpTask())

        // Activity 0.5 gives 2.5, which rounds to 3, and activity 0.05 gives 1. floatTime for
        // randomness 0.5 is 4500 plus 6000, which is 10500. That value is the exclusive upper
        // bound of each duck float wait.
        val swimCount = (mood.getActivity() * 5f).roundToInt().coerceAtLeast(1)
        val floatTime = (mood.getRandomness() * 9000).toInt() + 6000
        for (i in 0 until swimCount) {
            // Each duck cycle swims to 350. It then either slides to 750, or sits back to 750 and
            // floats from 4000 up to floatTime. It may quack, then flips to stage 1. Every cycle
            // but the last then swims to 450, rests at 200 and flips back to stage 2. The last
            // cycle instead swims to 350 and slides to 90.
            if (isDuck) {
                addTask(DuckSwimTask(350))
                if (getRandom().nextBoolean()) {
                    addTask(DuckSlideTask(750))
                } else {
                    addTask(DuckSitBackTask(750))
                    addTask(WaitAction(getRandom().nextInt(4000, floatTime)))
                }

                if (getRandom().nextBoolean()) addTask(DuckQuackTask())
                addTask(DuckFlipTask(0))
                if (i < (swimCount - 1)) {
                    addTask(DuckSwimTask(450))
                    if (getRandom().nextBoolean()) {
                        addTask(DuckSlideTask(200))
                    } else {
                        addTask(DuckSitBackTask(200))
                        addTask(WaitAction(getRandom().nextInt(4000, floatTime)))
                    }
                    addTask(DuckFlipTask(1))
                } else {
                    addTask(DuckSwimTask(350))
                    addTask(DuckSlideTask(90))
                }
            } else {
                // Each non-duck cycle surfaces on track 1 (stage 2), swims to offset 550 and
                // dives. It then surfaces on track 0 (stage 1), swims to offset 120 and dives
                // again. Waits run 3000 to 4999 and idles 1000 to 4999.
                addTask(WaitAction(getRandom().nextInt(3000, 5000)))
                addTask(SurfaceTask(1))
                addTask(IdleSwimTask(getRandom().nextInt(1000, 5000)))
                addTask(SwimTask(550))
                addTask(DiveTask())

                addTask(WaitAction(getRandom().nextInt(3000, 5000)))
                addTask(SurfaceTask(0))
                addTask(IdleSwimTask(getRandom().nextInt(1000, 5000)))
                addTask(SwimTask(120))
                addTask(DiveTask())
            }
        }

        if (isDuck) {
            // The non-duck routine ends on a DiveTask, so it waits 500 and surfaces on track 0
            // before ComeAshoreTask.
            addTask(DuckComeAshoreTask())
        } else {
            addTask(WaitAction(500))
            addTask(SurfaceTask(0))
            addTask(ComeAshoreTask())
        }

        addTask(MoveBy(2, MoveBy.MoveMode.MOVE))
        addTask(ExitAction())
        addTask(ClearAction())
        addTask(LookAction())
    }

    override fun disposeActors() {
        super.disposeActors()

        // Removes the rain listener that enter added, then disposes both splash actors.
        eventBus.removeListener(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    override fun enter() {
        // The actor starts hidden at spot 2, with z raised by 2. HomeRunOutTask and the duck mode
        // tasks turn visibility back on.
        val offset = landscape.getSpot(2).getOffset()
        actor.worldX = offset.values[0]
        actor.worldZ = offset.values[1] + 2f
        actor.isVisible = false
        splashSound = sceneHost.soundManager.loadSound("village/village_splash.ogg")

        // Unless the stage is already 1, outdoor entries run in and indoor entries walk in. Each
        // moves to spot 18 with offset (0, 40), except the indoor non-duck, which uses (50, 40).
        // Entry ends in duck walk mode, a walk animation, or for the indoor non-duck,
        // TryWaterTask.
        if (mood.isOutdoor()) {
            if (isDuck) {
                if (!isAtStage(1)) {
                    resetTrack()
                    addTask(DuckSetModeRunTask())
                    val moveBy = MoveBy(18, MoveBy.MoveMode.MOVE_OFFSET)
                    moveBy.setOffset(Offset(0f, 40f))
                    addTask(moveBy)
                }
                addTask(DuckSetModeWalkTask())
            } else {
                if (!isAtStage(1)) {
                    addTask(ExitAction())
                    addTask(ResetPoseTask())
                    addTask(HomeRunOutTask())
                    addTask(AnimationTask("run"))
                    val moveBy = MoveBy(18, MoveBy.MoveMode.MOVE_OFFSET)
                    moveBy.setOffset(Offset(0f, 40f))
                    addTask(moveBy)
                }
                addTask(AnimationTask("walk"))
            }
        } else {
            if (isDuck) {
                if (!isAtStage(1)) {
                    resetTrack()
                    addTask(DuckSetModeWalkTask())
                    val moveBy = MoveBy(18, MoveBy.MoveMode.MOVE_OFFSET)
                    moveBy.setOffset(Offset(0f, 40f))
                    addTask(moveBy)
                }
                addTask(DuckSetModeWalkTask())
            } else {
                if (!isAtStage(1)) {
                    resetTrack()
                    // A pause is added only when mood allows home and no walk is pending.
                    if (mood.isHomeAllowed() && !hasPendingWalk()) addTask(PauseAction())
                    addTask(AnimationTask("walk"))
                    val moveBy = MoveBy(18, MoveBy.MoveMode.MOVE_OFFSET)
                    moveBy.setOffset(Offset(50f, 40f))
                    addTask(moveBy)
                }
                addTask(TryWaterTask())
            }
        }

        // Resuming at stage 1 skips the walk-in. The actor is placed at spot 18 with offset (0,
        // 40) and moved to stage 2.
        if (isAtStage(1)) {
            placeAt(18, 0f, 40f)
            setStage(2)
        }

        super.enter()

        // Registered after super.enter and removed again in disposeActors.
        eventBus.addListener("rain", this)
    }

    inner class DiveTask : Action() {
        override val name = "dive"

        override fun onStart() {
            // Plays the dive once. The splash clip animation2 is queued with a 0.6 delay at the
            // actor's x, one unit behind it in z.
            playAnimation(0, "swimming/dive", false)
            splashActor.worldX = actor.worldX
            splashActor.worldY = 10f
            splashActor.worldZ = actor.worldZ - 1

            splashSpine.state.clearTrack(0)
            splashSpine.state.addAnimation(0, "animation2", false, 0.6f)
        }

        override fun onUpdate(dt: Float) {
            // Keeps the looping splash invisible during the dive; the task completes when track 0
            // is empty or finished.
            splashLoopSpine.alpha = 0f

            // task completes when currentTrack, including loop=false next track(s), ends
            val trackEntry = getTrackEntries()[0]
            if (trackEntry == null || trackEntry.isComplete()) {
                complete()
            }
        }
    }

    override fun getCurrentAnimation(trackTime: Float, isTrackComplete: Boolean): String {
        // A pinned currentAnimation from the duck mode tasks wins. Otherwise the base choice by
        // track time is used.
        if (currentAnimation != null) {
            return checkNotNull(currentAnimation)
        }

        return super.getCurrentAnimation(trackTime, isTrackComplete)
    }

    override fun getSpeedFor(trackIndex: Int, animation: String): Float {
        return when (animation) {
            "duck/swimming_idle" -> speedScale
            "duck/swimming" -> speedScale
            "duck/swimming_idle2" -> speedScale
            "swimming/swim" -> speedScale
            else -> super.getSpeedFor(trackIndex, animation)
        }
    }

    inner class ComeAshoreTask : Action() {
        override val name = "comeAshore"

        override fun onUpdate(dt: Float) {
            val trackEntry = spine.state.getCurrent(0)
            if (trackEntry?.animationName == "swimming/get_out_of_water") {
                // Moves toward lower x at 33 times 1.5624999, about 51.56 per unit of dt. The duck
                // task below uses plain 33.
                actor.worldX -= dt * 33f * 1.5624999f
            }

            // task completes when currentTrack, including loop=false next track(s), ends
            val trackEntry2 = getTrackEntries()[0]
            // Unlike DiveTask, a missing track entry does not complete this task. It keeps waiting
            // for an entry that reports complete.
            if (trackEntry2 != null && trackEntry2.isComplete()) {
                complete()
            }
        }

        override fun onStart() {
            val speed = getSpeedVector()
            // Zeroes the x and z speed so the inertia movement stops while the get-out clip plays.
            speed.values[0] = 0f
            speed.values[2] = 0f
            playAnimation(0, "swimming/get_out_of_water", false)
            playAnimation(0, "swimming/shake_after_water", false, true)
        }
    }

    inner class DuckComeAshoreTask : Action() {
        override val name = "duckComeAshore"

        override fun onUpdate(dt: Float) {
            val trackEntry = spine.state.getCurrent(0)
            if (trackEntry?.animationName == "duck/get_out_of_water") {
                actor.worldX -= dt * 33f
            }

            // task completes when currentTrack, including loop=false next track(s), ends
            val trackEntry2 = getTrackEntries()[0]
            if (trackEntry2 != null && trackEntry2.isComplete()) {
                complete()
            }
        }

        override fun onStart() {
            val speed = getSpeedVector()
            speed.values[0] = 0f
            speed.values[2] = 0f
            playAnimation(0, "duck/get_out_of_water", false)
        }
    }

    inner class HomeRunOutTask : Action() {
        override val name = "homeRunOut"

        override fun onStart() {
            // Sets stage 2 and locks the scene. The actor is placed at spot 2's x with z 457, and
            // the run-out clip plays while the host spine hub plays open_home_out_run followed by
            // a looping idle.
            setStage(2)
            setLocked()

            val offset = landscape.getSpot(2).getOffset()
            actor.worldX = offset.values[0]
            actor.worldY = 0f
            actor.worldZ = 457f
            actor.isVisible = true
            playAnimation(0, "home_out/home_out_run", false)

            sceneHost.spineHub.startAnimation("open_home_out_run", timeScale)
            sceneHost.spineHub.setAnimation("idle", timeScale, true)
        }

        override fun onUpdate(dt: Float) {
            // task completes when currentTrack, including loop=false next track(s), ends
            val trackEntry = getTrackEntries()[0]
            if (trackEntry == null) {
                complete()
                return
            }

            // After one second of track time, z moves from 457 to 455.
            if (trackEntry.getTrackTime() > 1f) {
                actor.worldZ = 455f
            }

            // endTime minus trackTime is the remaining time, so the task completes once less than
            // 0.6 remains. For example, trackTime 2.5 with 0.5 remaining gives endTime 3.0, and
            // 2.5 > 2.4.
            val endTime = trackEntry.getTrackTime() + trackEntry.getTrackRemainingTime()
            if (trackEntry.isComplete() || trackEntry.getTrackTime() > endTime - 0.6f) {
                complete()
            }
        }
    }

    inner class IdleSwimTask(duration: Int) : TimedTask(duration) {
        override val name = "idleSwim"

        override fun onStart() {
            // Loops the swimming idle; the duration is passed to TimedTask.
            playAnimation(0, "swimming/idle", true)
        }
    }

    inner class JumpTask : Action() {
        override val name = "jump"

        override fun onStart() {
            val prefix = if (isDuck) "duck" else "swimming"
            val currentAnim = getTrackNames()[0]
            val x: Float
            val y: Float
            val playSplashDelayMs: Long
            // A jump after running uses x 250, y 35 and a sound at 850 ms. Any other jump uses x
            // 280, y 60 and a sound at 1800 ms.
            if (currentAnim.contains("run")) {
                playAnimation(0, "$prefix/jump_after_run", false)
                x = 250f
                y = 35f
                playSplashDelayMs = 850
            } else {
                playAnimation(0, "$prefix/jump_water", false)
                x = 280f
                y = 60f
                playSplashDelayMs = 1800
            }

            // The duck places the splash x ahead and schedules it after y/30 seconds: 35 gives
            // 1166 ms and 60 gives 2000 ms. The non-duck only plays the sound here.
            if (isDuck) {
                splashActor.worldX = actor.worldX + x
                splashActor.worldY = 10f
                splashActor.worldZ = actor.worldZ - 1
                checkNotNull(currentThread()).setTimeout({ playSplash() }, (y / 30f * 1000).toLong())
            } else {
                playSoundDelayed(playSplashDelayMs, splashSound)
            }
        }

        /**
         * Runs from the timeout on the current thread. Clearing track 0 first makes the one-shot
         * splash restart.
         */
        private fun playSplash() {
            playSound(splashSound)
            splashActor.isVisible = true
            splashSpine.state.clearTrack(0)
            splashSpine.state.setAnimation(0, "animation", false)
        }

        override fun onUpdate(dt: Float) {
            if (isDuck) {
                // The duck accelerates toward speedBase times speedMultiplier in x; the non-duck
                // eases toward rest.
                moveTowards(Offset(speedBase * speedMultiplier, 0f), 2f, dt)
            } else {
                moveTowards(Offset(0f), 2f, dt)
            }

            val trackEntry = getTrackEntries()[0]
            if (trackEntry == null || trackEntry.isComplete()) {
                if (!isDuck) {
                    // When the clip ends, the non-duck actor is shifted 164.06248 in x, and the
                    // splash is shown at its new position.
                    actor.worldX += 164.06248f
                    splashActor.worldX = actor.worldX
                    splashActor.worldY = 10f
                    splashActor.worldZ = actor.worldZ
                    splashActor.isVisible = true
                    splashSpine.setAnimation(0, "animation", false, false)
                }
                complete()
            }
        }
    }

    inner class SurfaceTask(private val track: Int) : Action() {
        override val name = "surface"

        override fun onStart() {
            // Track 1 sets stage 2, and any other track sets stage 1. queueSwimTasks passes 1
            // after the first wait of each cycle and 0 after the second.
            setStage(if (track == 1) 2 else 1)
            setLocked()
            playAnimation(0, "swimming/float", false)
            splashActor.worldX = actor.worldX
            splashActor.worldY = 10f
            splashActor.worldZ = actor.worldZ - 1

            splashSpine.state.setAnimation(0, "animation2", false)
        }

        override fun onUpdate(dt: Float) {
            splashLoopSpine.alpha = 0f

            // task completes when currentTrack, including loop=false next track(s), ends
            val trackEntry = getTrackEntries()[0]
            if (trackEntry == null || trackEntry.isComplete()) {
                complete()
            }
        }
    }

    inner class SwimTask(private val distance: Int) : Action() {
        override val name = "swim"

        override fun onStart() {
            val targetPoint = landscape.getSpot(18)
            // The target is spot 18's x plus distance times 1.5624999. For example, x 100 with
            // distance 140 gives about 318.75, and the sign of direction sets which way the actor
            // travels.
            targetX = targetPoint.getOffset().values[0] + distance * 1.5624999f
            direction = targetX - actor.worldX
            playAnimation(0, "swimming/swim_start", true)
            playAnimation(0, "swimming/swim", true, true)
            splashLoopSpine.setAnimation(0, "animation", true, false)
            splashLoopSpine.alpha = 0.5f
            splashLoopActor.isVisible = true
        }

        override fun onUpdate(dt: Float) {
            // Moves 50 times 1.5624999, about 78.1 per unit of dt at speedMultiplier 1. The loop
            // splash trails about 54.7 behind on the opposite side.
            actor.worldX += Math.signum(direction) * dt * 50f * 1.5624999f * speedMultiplier
            splashLoopActor.worldX = actor.worldX - Math.signum(direction) * 35f * 1.5624999f
            splashLoopActor.worldZ = actor.worldZ

            // Completes once the target is reached or passed in the direction of travel. It then
            // hides the loop splash, by visibility when moving right and by alpha when moving
            // left.
            if (direction > 0 && actor.worldX >= targetX) {
                complete()
                splashLoopActor.isVisible = false
            } else if (direction < 0 && actor.worldX <= targetX) {
                complete()
                splashLoopSpine.alpha = 0f
            }
        }
    }

    inner class TryWaterTask : Action() {
        override val name = "try_water"

        override fun onUpdate(dt: Float) {
            splashLoopSpine.alpha = 0f

            // task completes when currentTrack, including loop=false next track(s), ends
            val trackEntry = getTrackEntries()[0]
            if (trackEntry == null || trackEntry.isComplete()) {
                complete()
            }
        }

        override fun onStart() {
            // Picks one of two water-testing clips at random. Completion follows track 0 ending.
            if (getRandom().nextBoolean()) {
                playAnimation(0, "swimming/testing_water", false)
            } else {
                playAnimation(0, "swimming/testing_water2", false)
            }
        }
    }

    inner class DuckFlipTask(private val flip: Int) : Action() {
        override fun onStart() {
            // Flip 1 targets stage 2, and anything else targets stage 1. When the scene is already
            // at that stage, a Finish is added and no rotation plays.
            var targetStage = 1
            if (flip == 1) targetStage = 2
            if (getStage() == targetStage) {
                addTask(Finish())
                return
            }
            setStage(targetStage)
            // The rotation plays twice in a row. When the first play ends, startRotation locks the
            // scene and replays it with no mix. Only the end of the second play posts completion
            // to the world timeline.
            val trackEntry = playAnimation(0, "duck/rotation", false)
            trackEntry?.runOnComplete {
                startRotation(this@GrandpaSwimming, this@DuckFlipTask)
            }
        }

        override val name = "duckFlip"

        override fun onUpdate(dt: Float) {
            // idle waiting for animation to complete
            moveTowards(Offset(0f), 0.2f, dt)
        }
        private fun startRotation(scene: GrandpaSwimming, task: DuckFlipTask) {
            scene.setLocked()
            val trackEntry = scene.playAnimation(0, "duck/rotation", false, false, true)
            trackEntry?.mixDuration = 0f
            trackEntry?.runOnComplete {
                finishRotation(scene, task)
            }
        }

        private fun finishRotation(scene: GrandpaSwimming, task: DuckFlipTask) {
            // Completion is queued on the world timeline instead of being called inside the track
            // callback.
            scene.world.timeline.postAction {
                completeFlip(task)
            }
        }

        private fun completeFlip(task: DuckFlipTask) {
            task.complete()
        }
    }

    inner class DuckSitBackTask(private val offset: Int) : Action() {
        override val name = "duckSitBack"

        override fun onStart() {
            val targetPoint = landscape.getSpot(18)
            // Target is spot 18's x plus the raw offset, with no scale factor.
            targetX = targetPoint.getOffset().values[0] + offset
            direction = targetX - actor.worldX
            playAnimation(0, "duck/swimming_idle2", true)
        }

        override fun onUpdate(dt: Float) {
            // Ends by inserting a Finish in three cases: the target is reached in the travel
            // direction, or it is passed, or the x speed drops below 0.1 as the factor 0.3 slows
            // the duck.
            moveTowards(Offset(0f), 0.3f, dt)
            if (direction > 0 && actor.worldX >= targetX) {
                insertTask(Finish())
            } else if (direction < 0 && actor.worldX <= targetX) {
                insertTask(Finish())
            } else if (abs(getSpeedVector().values[0]) < 0.1f) {
                insertTask(Finish())
            }
        }
    }

    inner class DuckSlideTask(private val offset: Int) : Action() {
        override val name = "duckSlide"

        override fun onStart() {
            val targetPoint = landscape.getSpot(18)
            targetX = targetPoint.getOffset().values[0] + offset
            direction = targetX - actor.worldX
            // Same stopping rules as DuckSitBackTask, but it loops swimming_idle instead of
            // swimming_idle2.
            playAnimation(0, "duck/swimming_idle", true)
        }

        override fun onUpdate(dt: Float) {
            moveTowards(Offset(0f), 0.3f, dt)
            if (direction > 0 && actor.worldX >= targetX) {
                insertTask(Finish())
            } else if (direction < 0 && actor.worldX <= targetX) {
                insertTask(Finish())
            } else if (abs(getSpeedVector().values[0]) < 0.1f) {
                insertTask(Finish())
            }
        }
    }

    inner class DuckSwimTask(private val offset: Int) : Action() {
        override val name = "duckSwim"

        override fun onStart() {
            val targetPoint = landscape.getSpot(18)
            targetX = targetPoint.getOffset().values[0] + offset
            direction = targetX - actor.worldX
            playAnimation(0, "duck/swimming", true)
        }

        override fun onUpdate(dt: Float) {
            // Accelerates toward 2.5 times speedMultiplier in the travel direction; for example,
            // multiplier 2 heading right gives 5. The task completes on reaching or passing
            // targetX.
            moveTowards(Offset(speedMultiplier * 2.5f * sign(direction), 0f), 2f, dt)
            if (direction > 0 && actor.worldX >= targetX) {
                complete()
            } else if (direction < 0 && actor.worldX <= targetX) {
                complete()
            }
        }
    }

    inner class DuckSetModeWalkTask : Action() {
        override val name = "duckSetModeWalk"

        override fun onStart() {
            // Shows the actor, switches to walk mode and pins currentAnimation, completing inside
            // onStart without waiting for any clip.
            actor.isVisible = true
            setWalkMode()
            currentAnimation = "duck/walk"
            complete()
        }
    }

    inner class DuckSetModeRunTask : Action() {
        override val name = "duckSetModeRun"

        override fun onStart() {
            // Same as DuckSetModeWalkTask, but for run mode and duck/run.
            actor.isVisible = true
            setRunMode()
            currentAnimation = "duck/run"
            complete()
        }
    }

    inner class DuckQuackTask : Action() {
        override val name = "duckQuack"

        override fun onStart() {
            playAnimation(0, "duck/krya_krya", false)
        }
        override fun onUpdate(dt: Float) {
            // idle waiting for animation to complete
            val savedMixDuration = mixDuration
            mixDuration = 0.2f
            trackUpdate(0, dt)
            mixDuration = savedMixDuration
        }
    }

    override fun onEvent(event: Event) {
        // Every bus event goes through onRainEvent, which filters by type.
        onRainEvent(event)
    }

    companion object {
        /**
         * Read by onRainEvent to tell whether the current task belongs to this scene's swim or
         * walk-in set.
         */
        private val TASK_CLASSES = arrayOf(
            JumpTask::class, SurfaceTask::class, SwimTask::class, DiveTask::class, TryWaterTask::class,
            ComeAshoreTask::class, HomeRunOutTask::class, DuckSetModeRunTask::class, DuckSetModeWalkTask::class,
            DuckComeAshoreTask::class, DuckSwimTask::class, DuckFlipTask::class, DuckSlideTask::class,
            DuckSitBackTask::class, DuckQuackTask::class,
        )
    }
}
