/*
 * Drives one actor's idle behaviour in a village landscape as a loop of scripts. A random wait
 * timer runs, and when it finishes the Mood is advanced by the waited seconds and updateRoutine is
 * called. updateRoutine draws actions from a weighted table, checks each against its script config
 * and the current weather, hour and tiredness, and runs the first one that passes. When that scene
 * finishes, completionListener advances the Mood by the scene's duration and starts the next wait
 * timer. The public play methods break into this loop: each cancels a locked script, re-chooses
 * the season and runs a given scene with the same completion listener. While scriptLocked is set,
 * the routine only reschedules and startNeedAction does nothing, and cancelScript acts only while
 * it is set.
 */
package app.grandpa

import core.DebugFlags
import core.Environment
import hash.NameHash
import horse.HorseScript
import landscape.LandscapeView
import math.Interpolator
import mood.Mood
import rand.NonRepeatingRandom
import rand.WeightedChoice
import rs.lib.mp.gl.actor.ActorController
import rs.lib.mp.pixi.Container
import script.Script
import script.ScriptTimer
import spine.Actor
import time.TimeUtil
import village.ActorScript
import village.HorseScene
import village.ScriptConfig
import village.ScriptConfigRegistry
import village.SharedActions
import village.VillageLandscape
import village.VillageLook
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt
import kotlin.reflect.KClass

/**
 * Picks and runs the actor's scripts and keeps its needs updated.
 */
class VillageHorseController(private val spineActor: Actor) : ActorController(spineActor) {
    companion object {

        /**
         * In debug builds the wait is 8000 or 8001 ms, since nextInt on an IntRange includes both
         * ends; otherwise it is 20 to 30 seconds.
         */
        private val waitTimeRange = if (DebugFlags.isDebug) {
            IntRange(8000, 8001)
        } else {
            IntRange(20000, 30000)
        }

        /**
         * Used instead of waitTimeRange whenever the landscape context mode is 4, so that mode
         * keeps the 20 to 30 second wait even in debug builds.
         */
        private val fallbackWaitTimeRange = IntRange(20000, 30000)
    }

    /**
     * Paired with a scene in every chooser's result; updateRoutine stops on SUCCESS with a null
     * scene and tries again on FAILED with a null scene.
     */
    enum class ScriptStatus {
        SUCCESS,
        FAILED
    }

    private val landscapeView: LandscapeView = spineActor.landscapeView

    /**
     * Unchecked cast: construction throws ClassCastException unless the landscape is a
     * VillageLandscape.
     */
    private val villageLandscape: VillageLandscape = landscapeView.getLandscape() as VillageLandscape


    /**
     * Lazy, so the scene and the config map are looked up on first access rather than during
     * construction.
     */
    private val horseScene: HorseScene by lazy { villageLandscape.getHorseScene() }
    /**
     * Keyed by scene script id; canRun requires an entry for every scene it checks.
     */
    private val scriptMap: Map<Int, ScriptConfig> by lazy { ScriptConfigRegistry.createConfigMap() }

    private var scriptLocked: Boolean = false

    /**
     * Only used by playRandomPoseAction to choose the GrandpaArtist option.
     */
    private val random: NonRepeatingRandom = NonRepeatingRandom(1)

    /**
     * Seeded from the environment; drives the wait lengths and the artist option of action 15.
     * seasons.random() in chooseSeason uses Kotlin's default generator instead.
     */
    private val rng: Random = Random(Environment.randomSeed())

    private val needs: Mood = Mood(landscapeView)

    /**
     * Only consulted by chooseSeason when it is not winter and the region is not WEST.
     */
    private var seasonOverride: String? = null

    private val seasons: List<String> = listOf("holiday", "normal")

    /**
     * Starts as a random entry of seasons and is recomputed by chooseSeason before each scene is
     * run.
     */
    private var season: String = seasons.random()

    // One instance, so that it can be removed again
    private val weatherChangeListener: (Any?) -> Unit = { updateNeeds() }

    /**
     * Attached only to the wait timers from startWaitTimer, which is why the cast to ScriptTimer
     * holds. The delay in ms is converted to seconds before the next action is chosen, e.g. 25000
     * ms advances needs by 25 s.
     */
    private val arrivalListener = object : Script.Listener {
        override fun onFinish(script: Script) {
            val timer = script as ScriptTimer
            needs.passTime(timer.getDelayMs() / 1000F)
            updateRoutine()
        }
    }

    /**
     * Attached to every scene, so the cast requires the finished script to be an ActorScript.
     * Advances needs by the scene's duration and then schedules the next wait, closing the loop
     * with arrivalListener.
     */
    private val completionListener = object : Script.Listener {
        override fun onFinish(script: Script) {
            val scene = script as ActorScript
            needs.passTime(scene.getDurationSec())
            startWaitTimer()
        }
    }


    /**
     * Action 21: engages the horse script and reports SUCCESS with no scene, so updateRoutine
     * returns without running anything and without starting a wait timer. Reports FAILED when the
     * horse has no HorseScript or it is already engaged.
     */
    private fun startScriptIfIdle(): Pair<ScriptStatus, GrandpaScene?> {
        val horseScript = getHorseScript() ?: return Pair(ScriptStatus.FAILED, null)
        if (horseScript.isEngaged()) {
            return Pair(ScriptStatus.FAILED, null)
        }
        horseScript.setEngaged(true)
        return Pair(ScriptStatus.SUCCESS, null)
    }

    /**
     * Winter overrides everything: WEST gives winter_american and any other region gives winter2.
     * Outside winter, WEST gives american. Only in the remaining case is seasonOverride used,
     * falling back to a random entry of seasons, so an override has no effect in winter or in the
     * WEST region.
     */
    private fun chooseSeason() {
        val region = villageLandscape.getLook().getRegion()
        season = when {
            landscapeView.getLandscapeContext().getSeason().getId() == "winter" -> {
                if (region == VillageLook.Region.WEST) {
                    "winter_american"
                } else {
                    "winter2"
                }
            }
            region == VillageLook.Region.WEST -> {
                "american"
            }
            else -> {
                seasonOverride ?: seasons.random()
            }
        }
    }

    /**
     * Returns false on the first failed condition. Throws IllegalStateException from checkNotNull
     * when scriptMap has no config for the scene's script id. Temperature and hour bounds are
     * inclusive, e.g. an hour range of 6..18 accepts hour 18.
     */
    private fun canRun(scene: GrandpaScene): Boolean {
        val config = checkNotNull(scriptMap[scene.getScriptId()])
        val temperatureRange = config.getTemperatureRange().getMin()..config.getTemperatureRange().getMax()
        val waterTemperatureRange =
            config.getWaterTemperatureRange().getMin()..config.getWaterTemperatureRange().getMax()
        val weather = landscapeView.getLandscapeContext().getWeather()
        val hour = TimeUtil.toHour(landscapeView.getLandscapeContext().time.getLocalTime())
        val sky = landscapeView.getLandscapeContext().getWeather().sky
        val cloudsId = sky.clouds.getId()
        val precipitation = sky.precipitation
        // Falls back to the air temperature when no water temperature is provided, so the water
        // limits are then tested against the air temperature.
        val waterTemperature = if (weather.water.temperature.isProvided()) weather.water.temperature else weather.temperature
        if (!config.getSeasons().contains(landscapeView.getLandscapeContext().getSeason().getId())) {
            return false
        }
        // An empty cloud id list accepts any clouds.
        if (!config.getCloudIds().isEmpty() && !config.getCloudIds().contains(cloudsId)) {
            return false
        }
        // A temperature that is not provided skips its range test instead of failing it.
        if (weather.temperature.isProvided() && !temperatureRange.contains(weather.temperature.getValue())) {
            return false
        }
        if (waterTemperature.isProvided() && !waterTemperatureRange.contains(waterTemperature.getValue())) {
            return false
        }
        if (!config.getHourRange().let { it.first <= hour && hour <= it.last }) {
            return false
        }
        // Each allow flag only blocks while its condition holds: tiredness, falling precipitation
        // or thunder.
        if (!config.isAllowedWhenTired() && needs.isTired()) {
            return false
        }
        if (!config.isAllowedInPrecipitation() && precipitation.isFalling()) {
            return false
        }
        if (!config.isAllowedInThunder() && sky.isThunder()) {
            return false
        }
        return true
    }

    /**
     * Does nothing unless scriptLocked is set. Otherwise it cancels and clears the current script,
     * unlocks, and disengages the horse script. The hard cast to HorseScript throws if the horse
     * carries another script type.
     */
    private fun cancelScript() {
        if (!scriptLocked) {
            return
        }
        currentScript?.cancel()
        currentScript = null
        scriptLocked = false
        val horseScript = horseScene.getHorse().script as HorseScript
        horseScript.disengage()
    }

    // The chicken action needs the chicken actor to be loaded.
    private val isChickenLoaded: Boolean
        get() {
            // Reports false while the actor's context state is busy, before any lookup is made.
            if (isContextBusy) {
                return false
            }
            val container = horseContainer
            val chickenHash = NameHash.of("chicken")
            // Yields false when no child has the chicken name hash or when the match is not an
            // Actor.
            val chicken = container.children.find { it.nameHash == chickenHash } as? Actor ?: return false
            return chicken.getSpine().isLoaded()
        }

    private val horseContainer: Container
        get() = horseScene.getContainer()

    private val horseActor: Actor?
        get() = horseScene.getMainActor()

    /**
     * Safe cast: gives null instead of an exception when the horse has no HorseScript.
     */
    private fun getHorseScript(): HorseScript? = horseScene.getHorse().script as? HorseScript

    private val isContextBusy: Boolean
        get() = spineActor.context.state.isBusy()

    fun getNeeds(): Mood = needs

    /**
     * Takes effect from the next chooseSeason call, and only outside winter and the WEST region.
     */
    fun setSeasonOverride(value: String?) {
        seasonOverride = value
    }

    fun getSeason(): String = season

    /**
     * While locked, updateRoutine only reschedules the wait timer and startNeedAction does
     * nothing; play methods clear the lock through cancelScript.
     */
    fun setScriptLocked(value: Boolean) {
        scriptLocked = value
    }

    /**
     * Returns whatever script the base controller is currently running, whether a timer or a
     * scene.
     */
    fun getScript2(): Script? = currentScript

    fun isScriptActive(): Boolean = scriptLocked

    /**
     * Based on which action is executed we need to check the actor state when it is inactive again.
     * In order to do that we subscribe for completion of the script and when it is completed we update the state
     * and start timer of the next run.
     */
    fun playSitAction(variantIndex: Int) {
        cancelScript()
        chooseSeason()
        // completionListener restarts the wait timer after the coffee scene ends.
        run(GrandpaCoffee(this, spineActor, needs, variantIndex), completionListener)
    }

    fun playDoorAction(animationIndex: Int) {
        cancelScript()
        chooseSeason()
        run(WoodcutterScene(this, spineActor, needs, animationIndex), completionListener)
    }

    /**
     * Mode 4 and debug builds wait first through startWaitTimer; any other mode chooses an action
     * right away.
     */
    override fun doStart() {
        // Removed again in doFinish through the same listener instance.
        landscapeView.getLandscapeContext().getWeather().onChange.add(weatherChangeListener)
        updateNeeds()
        if ((landscapeView.getLandscapeContext().mode == 4) || DebugFlags.isDebug) {
            startWaitTimer()
        } else {
            updateRoutine()
        }
        super.doStart()
    }

    /**
     * Builds a PigSleddingScene from startState. If canRun accepts it, beforeRun may adjust the
     * scene and then it is run. A locked script is cancelled and the season re-chosen before the
     * check, even when the check then fails. The actor is only checked for null.
     */
    fun runIfAllowed(
        horseActor: Actor?,
        startState: Int,
        beforeRun: (GrandpaScene) -> Unit
    ): Pair<ScriptStatus, GrandpaScene?> {
        if (horseActor == null) {
            return Pair(ScriptStatus.FAILED, null)
        }
        cancelScript()
        chooseSeason()
        val sceneState = PigSleddingScene(this, spineActor, needs, startState)
        if (!canRun(sceneState)) {
            return Pair(ScriptStatus.FAILED, null)
        }
        beforeRun(sceneState)
        run(sceneState, completionListener)
        // The returned scene is already running; updateRoutine detects this through isRunning and
        // skips its own run call.
        return Pair(ScriptStatus.SUCCESS, sceneState)
    }

    /**
     * False while locked. True only when the current script is a ScriptTimer that is still
     * running, i.e. the controller is between actions.
     */
    val isTimerRunning: Boolean
        get() {
            if (scriptLocked) {
                return false
            }
            val script = this.currentScript ?: return false
            return script is ScriptTimer && script.isRunning
        }

    /**
     * False during a wait. True for the gun and peep-out single actions, and for any GrandpaScene
     * whose action class is ClearAction or WaitAction.
     */
    fun isPlayingRestrictedAction(): Boolean {
        if (isTimerRunning) {
            return false
        }
        val script = this.currentScript ?: return false
        val scene = script as? GrandpaScene ?: return false
        if (scene is GrandpaSingleAction) {
            val disallowedActions = listOf<KClass<*>>(
                GrandpaSingleAction.GunAction::class,
                GrandpaSingleAction.PeepOutAction::class,
                GrandpaSingleAction.PeepOutCandleAction::class
            )
            if (disallowedActions.contains(scene.getActionClass())) {
                return true
            }
        }
        // This check applies to every GrandpaScene, not only to single actions.
        return listOf<KClass<*>>(
            SharedActions.ClearAction::class,
            SharedActions.WaitAction::class
        ).contains(scene.getActionClass())
    }

    private fun updateNeeds() {
        needs.update()
    }

    /**
     * Called when the wait timer is finished.
     * Picks up to 64 actions and runs the first one that is allowed, otherwise starts the wait timer again.
     */
    fun updateRoutine() {
        // Returns without scheduling a timer once disposed, before start, or when actions are
        // disabled, so the loop stops there.
        if (isDisposed) {
            return
        }
        if (!isStarted) {
            return
        }
        if (DebugFlags.isActionsDisabled) {
            return
        }
        // A locked script keeps the loop alive by waiting again instead of choosing an action.
        if (scriptLocked) {
            startWaitTimer()
            return
        }
        chooseSeason()
        var maxRetries = 64
        // The post-decrement runs the body exactly 64 times, from 64 down to 1.
        while (maxRetries-- > 0) {
            val actionSelection = chooseAction()
            val scene = actionSelection.second
            // A null scene with SUCCESS comes from startScriptIfIdle and ends the routine with no
            // timer; a null scene with FAILED just uses up one try.
            if (scene == null) {
                if (actionSelection.first == ScriptStatus.SUCCESS) {
                    return
                }
                continue
            }
            if (canRun(scene)) {
                // Scenes from runIfAllowed and runIfAllowedWithCallback are already running, so
                // they are accepted here but not started twice.
                if (!scene.isRunning) {
                    scene.applyMoodLevel(needs.getLevel())
                    run(scene, completionListener)
                }
                return
            }
            // Cancels a scene the chooser already started that fails this second canRun check,
            // before the next try.
            if (scene.isRunning) {
                scene.cancel()
            }
        }
        // Reached only after 64 tries without an accepted scene.
        startWaitTimer()
    }

    /**
     * Start a delayed timer.
     */
    fun startWaitTimer() {
        if (isDisposed || !isStarted) {
            return
        }
        val waitTime: Int
        // nextInt(IntRange) includes both ends, so a non-debug wait is any value from 20000
        // through 30000 ms.
        if (landscapeView.getLandscapeContext().mode == 4) {
            waitTime = rng.nextInt(fallbackWaitTimeRange)
        } else {
            waitTime = rng.nextInt(waitTimeRange)
        }
        // The timer is driven by the stage ticker; arrivalListener handles its end.
        val waitScript = ScriptTimer(waitTime)
        waitScript.setTicker(landscapeView.getStage().ticker)
        run(waitScript, arrivalListener)
    }

    /**
     * Phase 0 limits the choice to the two single actions of pickSimpleAction; any other phase
     * uses the full table.
     */
    private fun chooseAction(): Pair<ScriptStatus, GrandpaScene?> = if (needs.getPhase() == 0) {
        pickSimpleAction()
    } else {
        pickWeightedAction()
    }

    private fun pickSimpleAction(): Pair<ScriptStatus, GrandpaScene?> {
        // Equal weights for single actions 0 and 3.
        val selection = WeightedChoice(arrayOf(Pair(1F, 0), Pair(1F, 1))).pick()
        return when (selection) {
            0 -> Pair(ScriptStatus.SUCCESS, GrandpaSingleAction(this, spineActor, 0))
            1 -> Pair(ScriptStatus.SUCCESS, GrandpaSingleAction(this, spineActor, 3))
            else -> throw Exception("Unknown action")
        }
    }

    /**
     * Weighted roulette picks
     */
    private fun pickWeightedAction(): Pair<ScriptStatus, GrandpaScene?> {
        // Weights are relative. With neither gallop nor sit wanted they total 126.5, of which
        // entry 23 holds 100, entry 10 holds 0.4 and entry 20 holds 0.1. Wanting to gallop raises
        // entry 11 from 1 to 9, and wanting to sit raises entry 20 from 0.1 to 9.
        val choice = WeightedChoice(
            arrayOf(
                Pair(1F, 0),
                Pair(1F, 1),
                Pair(1F, 2),
                Pair(1F, 3),
                Pair(1F, 4),
                Pair(1F, 5),
                Pair(1F, 6),
                Pair(1F, 7),
                Pair(1F, 8),
                Pair(1F, 9),
                Pair(0.4F, 10),
                Pair(if (needs.wantsToGallop()) 9F else 1F, 11),
                Pair(1F, 12),
                Pair(1F, 13),
                Pair(1F, 14),
                Pair(1F, 15),
                Pair(1F, 16),
                Pair(1F, 17),
                Pair(1F, 18),
                Pair(1F, 19),
                Pair(if (!needs.wantsToSit()) 0.1F else 9F, 20),
                Pair(1F, 21),
                Pair(1F, 22),
                Pair(100F, 23),
                Pair(1F, 24),
                Pair(1F, 25),
                Pair(1F, 26),
                Pair(1F, 27),
                Pair(1F, 28)
            )
        ).pick()
        // Entries 7, 19, 21, 23 and 24 delegate to helper methods. Entries 7 and 19 start their
        // scene themselves, and entries 7, 19, 21 and 23 can return FAILED.
        return when (choice) {
            0 -> Pair(ScriptStatus.SUCCESS, GrandpaArtist(this, spineActor, 0))
            1 -> Pair(ScriptStatus.SUCCESS, GrandpaArtist(this, spineActor, 1))
            2 -> Pair(ScriptStatus.SUCCESS, GrandpaSwimming(this, spineActor, false, needs))
            3 -> Pair(ScriptStatus.SUCCESS, GrandpaSwimming(this, spineActor, true, needs))
            4 -> Pair(ScriptStatus.SUCCESS, GrandpaSunbathe(this, spineActor))
            5 -> Pair(ScriptStatus.SUCCESS, WanderScene(this, spineActor, needs))
            6 -> Pair(ScriptStatus.SUCCESS, BasketScene(this, spineActor, needs))
            // horseActor is the horse scene's main actor; a null actor gives FAILED.
            7 -> runIfAllowed(horseActor, 0) { it.applyMoodLevel(needs.getLevel()) }
            8 -> Pair(ScriptStatus.SUCCESS, WellScene(this, spineActor))
            9 -> Pair(ScriptStatus.SUCCESS, WoodcutterScene(this, spineActor, needs))
            10 -> Pair(ScriptStatus.SUCCESS, MowerScene(this, spineActor, needs))
            11 -> Pair(ScriptStatus.SUCCESS, GrandpaSingleAction(this, spineActor, 0))
            12 -> Pair(ScriptStatus.SUCCESS, PigSleddingScene(this, spineActor, needs))
            13 -> Pair(ScriptStatus.SUCCESS, WanderScene(this, spineActor, needs))
            14 -> Pair(ScriptStatus.SUCCESS, MowerScene(this, spineActor, needs))
            // rng.nextInt(2) gives option 0 or 1.
            15 -> Pair(ScriptStatus.SUCCESS, GrandpaArtist(this, spineActor, rng.nextInt(2)))
            16 -> Pair(ScriptStatus.SUCCESS, GrandpaIceSkating(this, spineActor, needs))
            17 -> Pair(ScriptStatus.SUCCESS, GrandpaShaman(this, spineActor, needs))
            18 -> Pair(ScriptStatus.SUCCESS, GrandpaShaman(this, spineActor, needs))
            19 -> runIfAllowedWithCallback(0) { it.applyMoodLevel(needs.getLevel()) }
            20 -> Pair(ScriptStatus.SUCCESS, GrandpaCoffee(this, spineActor, needs))
            21 -> startScriptIfIdle()
            22 -> Pair(ScriptStatus.SUCCESS, PigPursuitScene(this, spineActor))
            // Carries the largest weight in the table.
            23 -> selectMostCommonAction()
            24 -> createSeasonalScript()
            25 -> Pair(ScriptStatus.SUCCESS, GrandpaArtist(this, spineActor, 2))
            26 -> Pair(ScriptStatus.SUCCESS, GrandpaSingleAction(this, spineActor, 3))
            27 -> Pair(ScriptStatus.SUCCESS, GrandpaSingleAction(this, spineActor, 1))
            28 -> Pair(ScriptStatus.SUCCESS, GrandpaSingleAction(this, spineActor, 2))
            else -> throw Exception("Unknown action")
        }
    }

    private fun selectMostCommonAction(): Pair<ScriptStatus, GrandpaScene?> {
        // Can't run if the object we're interacting with is not available right now.
        if (!isChickenLoaded) {
            return Pair(ScriptStatus.FAILED, null)
        }
        // Counts how many flock members are in each state
        val stateCounts = mutableMapOf<Int?, Int>()
        // stateCounts keeps insertion order and maxByOrNull returns the first entry on a tie, so
        // ties go to the state met first. A null state id counts as its own key.
        horseScene.getFlock().forEachMember { member ->
            val stateId = member.getStateId()
            stateCounts[stateId] = (stateCounts[stateId] ?: 0) + 1
        }
        // An empty flock yields FAILED.
        val majority = stateCounts.entries.maxByOrNull { it.value } ?: return Pair(ScriptStatus.FAILED, null)
        // Only state id 25 switches to single action 1. Every other majority state uses
        // BasketScene.
        return if (majority.key == 25) {
            Pair(ScriptStatus.SUCCESS, GrandpaSingleAction(this, spineActor, 1))
        } else {
            Pair(ScriptStatus.SUCCESS, BasketScene(this, spineActor, needs))
        }
    }

    fun playRandomPoseAction(animationIndex: Int) {
        cancelScript()
        chooseSeason()
        val nextIndex = random.nextInt(3)
        val sceneState = GrandpaArtist(this, spineActor, nextIndex, animationIndex)
        // The mood level is applied before run, as in the other pose methods.
        sceneState.applyMoodLevel(needs.getLevel())
        run(sceneState, completionListener)
    }

    fun playPoseAction(animationIndex: Int) {
        cancelScript()
        chooseSeason()
        val sceneState = GrandpaArtist(this, spineActor, 2, animationIndex)
        sceneState.applyMoodLevel(needs.getLevel())
        run(sceneState, completionListener)
    }

    fun playRestAction(variantIndex: Int = 0) {
        cancelScript()
        chooseSeason()
        // Runs with completionListener, like every play method, so the routine resumes with a wait
        // after the scene.
        val sceneState = FirewoodScene(this, spineActor, needs, variantIndex)
        run(sceneState, completionListener)
    }

    fun playNeighAction(transitionFlag: Int) {
        cancelScript()
        chooseSeason()
        val sceneState = WellScene(this, spineActor, transitionFlag)
        run(sceneState, completionListener)
    }

    fun playShakeAction(animationIndex: Int) {
        cancelScript()
        chooseSeason()
        val sceneState = GrandpaShaman(this, spineActor, needs, animationIndex)
        run(sceneState, completionListener)
    }

    fun playDrinkRandomAction(variantIndex: Int) {
        cancelScript()
        chooseSeason()
        val sceneState = BasketScene(this, spineActor, needs, variantIndex)
        sceneState.applyMoodLevel(needs.getLevel())
        run(sceneState, completionListener)
    }

    fun playRideAction(animationIndex: Int = 0) {
        cancelScript()
        chooseSeason()
        val sceneState = GrandpaKiteScene(this, spineActor, animationIndex)
        run(sceneState, completionListener)
    }

    fun playDrinkAction(animationIndex: Int) {
        cancelScript()
        chooseSeason()
        val sceneState = GrandpaIceSkating(this, spineActor, needs, animationIndex)
        run(sceneState, completionListener)
    }

    fun playLieDownAction() {
        cancelScript()
        chooseSeason()
        val sceneState = WalkAroundHouseScene(this, spineActor)
        sceneState.applyMoodLevel(needs.getLevel())
        run(sceneState, completionListener)
    }

    fun playSnoreAction(animationIndex: Int) {
        cancelScript()
        chooseSeason()
        val sceneState = WanderScene(this, spineActor, needs, animationIndex)
        run(sceneState, completionListener)
    }

    fun playFeedAction(animationIndex: Int = 0) {
        cancelScript()
        chooseSeason()
        val sceneState = MowerScene(this, spineActor, needs, animationIndex)
        run(sceneState, completionListener)
    }

    fun playStandAction(variantIndex: Int = 0) {
        cancelScript()
        chooseSeason()
        val sceneState = WanderScene(this, spineActor, needs, variantIndex)
        sceneState.applyMoodLevel(needs.getLevel())
        run(sceneState, completionListener)
    }

    fun playRollAction(animationIndex: Int) {
        cancelScript()
        chooseSeason()
        val sceneState = PigSleddingScene(this, spineActor, needs, animationIndex)
        run(sceneState, completionListener)
    }

    fun playStretchAction() {
        cancelScript()
        chooseSeason()
        val sceneState = PigPursuitScene(this, spineActor)
        run(sceneState, completionListener)
    }

    fun playGallopAction(animationIndex: Int, variantIndex: Int = 0) {
        cancelScript()
        chooseSeason()
        val sceneState = GrandpaSingleAction(this, spineActor, animationIndex, variantIndex)
        run(sceneState, completionListener)
    }

    fun playTrotAction(optionIndex: Int, variantIndex: Int = 0) {
        cancelScript()
        chooseSeason()
        val sceneState = GrandpaArtist(this, spineActor, optionIndex, variantIndex)
        run(sceneState, completionListener)
    }

    fun playGrazeAction(animationIndex: Int) {
        cancelScript()
        chooseSeason()
        val sceneState = MowerScene(this, spineActor, needs, animationIndex)
        run(sceneState, completionListener)
    }

    fun playBoolAction(optionFlag: Boolean, variantIndex: Int = 0) {
        cancelScript()
        chooseSeason()
        val sceneState = GrandpaSwimming(this, spineActor, optionFlag, needs, variantIndex)
        sceneState.applyMoodLevel(needs.getLevel())
        run(sceneState, completionListener)
    }

    /**
     * Unlike the other play methods, this does not call cancelScript, so scriptLocked and the
     * horse's engagement stay as they are.
     */
    fun playAnimation(animation: String, transitionFlag: Int = 0) {
        chooseSeason()
        val sceneState = SingleAnimationScene(this, spineActor, animation, transitionFlag)
        run(sceneState, completionListener)
    }

    fun playEatAction(animationIndex: Int = 0) {
        cancelScript()
        chooseSeason()
        val sceneState = GrandpaSunbathe(this, spineActor, animationIndex)
        sceneState.applyMoodLevel(needs.getLevel())
        run(sceneState, completionListener)
    }

    /**
     * Accepts any Script, but completionListener casts it to ActorScript when it finishes.
     */
    fun runScript(script: Script) {
        cancelScript()
        chooseSeason()
        this.run(script, completionListener)
    }

    /**
     * Always reports SUCCESS: winter gets a WinterFishingScene and any other season a
     * GrandpaFishing, both built with seed.
     */
    fun createSeasonalScript(seed: Int = 0): Pair<ScriptStatus, GrandpaScene?> {
        val isWinter = landscapeView.getLandscapeContext().getSeason().getId() == "winter"
        if (isWinter) {
            return Pair(ScriptStatus.SUCCESS, WinterFishingScene(this, spineActor, seed))
        } else {
            return Pair(ScriptStatus.SUCCESS, GrandpaFishing(this, spineActor, seed))
        }
    }

    /**
     * Same flow as runIfAllowed with a GrandpaSnowman scene, but without an actor null check.
     */
    fun runIfAllowedWithCallback(
        startState: Int,
        beforeRun: (GrandpaScene) -> Unit
    ): Pair<ScriptStatus, GrandpaScene?> {
        cancelScript()
        chooseSeason()
        val sceneState = GrandpaSnowman(this, spineActor, needs, startState)
        if (!canRun(sceneState)) {
            return Pair(ScriptStatus.FAILED, null)
        }
        beforeRun(sceneState)
        this.run(sceneState, completionListener)
        return Pair(ScriptStatus.SUCCESS, sceneState)
    }

    override fun doFinish() {
        super.doFinish()
        // Detaches the listener added in doStart, using the same instance.
        landscapeView.getLandscapeContext().getWeather().onChange.remove(weatherChangeListener)
    }

    fun runScriptAt(index: Int) {
        // createSeasonalScript never returns a null scene, so the cast always receives a fishing
        // scene.
        runScript(createSeasonalScript(index).second as Script)
    }

    fun playGreetAction(variantIndex: Int) {
        cancelScript()
        chooseSeason()
        run(GrandpaShaman(this, spineActor, needs, variantIndex), completionListener)
    }

    /**
     * Plays a single need-driven action and lowers the need progress, unless the script is locked.
     */
    fun startNeedAction() {
        if (scriptLocked) {
            return
        }
        chooseSeason()
        val scene: GrandpaScene
        // Phase 0 picks single action 3 when the interpolated progress value exceeds 0.5 and
        // action 0 otherwise; other phases pick action 5 at night and action 4 otherwise.
        if (needs.getPhase() == 0) {
            val p = Interpolator.interpolate(needs.getProgress(), 0.1F, 0F)
            if (p > 0.5f) {
                scene = GrandpaSingleAction(this, spineActor, 3)
            } else {
                scene = GrandpaSingleAction(this, spineActor, 0)
            }
        } else if (landscapeView.getLandscapeContext().light.isNight()) {
            scene = GrandpaSingleAction(this, spineActor, 5)
        } else {
            scene = GrandpaSingleAction(this, spineActor, 4)
        }
        // Phase 0 resets progress to 0.05. Other phases lower it by 0.1 with a floor of 0.05, e.g.
        // 0.30 becomes 0.20 and 0.12 becomes 0.05.
        if (needs.getPhase() == 0) {
            needs.setProgress(0.05F)
        } else {
            needs.setProgress(max(0.05F, needs.getProgress() - 0.1F))
        }
        // The level is read after the progress change above.
        scene.applyMoodLevel(needs.getLevel())
        run(scene, completionListener)
    }
}
