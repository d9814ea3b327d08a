/*
 * Checks VillageHorseController inside a TestVillage: the routine that start() begins, alternating
 * scenes with wait timers, and the allow checks behind runIfAllowed and runIfAllowedWithCallback.
 * It also covers season, hour, temperatures and tiredness, need actions, the seasonal script,
 * restricted-action reporting, script locking and the season name. Helpers set the landscape clock
 * in whole hours, fetch the horse's script and the ScriptTimer that getScript2 holds between
 * scenes, and reduce the two run calls to their status. Tests that depend on elapsed time tick the
 * village in simulated 50 ms steps.
 */
package app.grandpa

import horse.HorseScript
import org.junit.jupiter.api.Test
import script.ScriptTimer
import time.TimeUtil
import village.VillageLook
import kotlin.reflect.KClass
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** VillageHorseController: the routine, the conditions a scene runs under, and the host's calls. */
class VillageHorseControllerTest {
    /**
     * Door-only action names; the night routine may show only the first two of them.
     */
    private val doorActions = setOf("ShakeFistAction", "GunAction", "PeepOutAction", "PeepOutCandleAction")

    private fun TestVillage.setHour(hour: Int) {
        // Writes the landscape clock directly in milliseconds, so 23 gives 23 * HOUR_MS, without
        // dispatching any weather change.
        view.getLandscapeContext().time.ms = hour * TimeUtil.HOUR_MS
    }

    /**
     * Casts the horse scene's script; a script of another type would throw here.
     */
    private fun TestVillage.horse() = view.getLandscape().getHorseScene().getHorse().script as HorseScript

    /**
     * getScript2 holds either a scene or, between scenes, a ScriptTimer; anything other than a
     * timer gives null.
     */
    private fun TestVillage.timer() = controller.getScript2() as? ScriptTimer

    /** Ticks once so that the scene's first action is current; its class name. */
    private fun TestVillage.firstAction(): String? {
        // The scene's queued first action becomes current only on a tick.
        tick()
        return scene()?.getActionClass()?.simpleName
    }

    /**
     * Start state 0 with an empty callback; only the status is kept.
     */
    private fun TestVillage.snowman() = controller.runIfAllowedWithCallback(0) {}.first

    private fun TestVillage.sledding() = controller.runIfAllowed(grandpa, 0) {}.first

    private val ok = VillageHorseController.ScriptStatus.SUCCESS
    private val refused = VillageHorseController.ScriptStatus.FAILED

    // ---- the routine ----

    @Test
    fun startChoosesASceneAtOnce() {
        val v = TestVillage()
        v.controller.start()
        // Either a scene runs, or the horse was engaged to take the grandpa.
        assertTrue(v.scene()?.isRunning == true || v.horse().isEngaged())
        assertFalse(v.controller.isTimerRunning)
    }

    @Test
    fun startUpdatesTheNeedsBeforeChoosing() {
        val v = TestVillage(hour = 12f)
        // The village was built at noon and the clock is moved afterwards, so phase 0 here only
        // appears if start refreshes the needs from the 23 h clock.
        v.setHour(23)
        v.controller.start()
        assertEquals(0, v.controller.getNeeds().getPhase())
        assertIs<GrandpaSingleAction>(v.scene())
    }

    @Test
    fun inMode4TheRoutineWaitsFirstAndTheWaitPassesTime() {
        val v = TestVillage(hour = 23f, mode = 4)
        v.controller.start()
        val timer = assertNotNull(v.timer())
        // The wait is drawn between 20 and 30 s inclusive.
        assertTrue(timer.getDelayMs() in 20000..30000)
        assertTrue(v.controller.isTimerRunning)
        assertTrue(v.runUntil(31f) { v.scene() != null })
        // The wait adds its seconds over 1800 to progress: a 24 s wait gives 24 / 1800 ≈ 0.0133.
        assertEquals(timer.getDelayMs() / 1000f / 1800f, v.controller.getNeeds().getProgress(), 1e-5f)
        // Energy stays near 1; the allowed drop is the wait in seconds over 3600, so 24 s allows
        // about 0.0067.
        assertEquals(1f, v.controller.getNeeds().energy, timer.getDelayMs() / 1000f / 3600f + 1e-5f)
    }

    @Test
    fun afterASceneItsDurationPassesAndAWaitFollows() {
        val v = TestVillage(hour = 23f)
        v.controller.start()
        val scene = assertNotNull(v.scene())
        assertTrue(v.runUntil { !scene.isRunning })
        assertTrue(scene.getDurationSec() > 0f)
        // A finished scene costs its duration over 3600 in energy: a 90 s scene leaves 1 - 90 /
        // 3600 = 0.975.
        assertEquals(1f - scene.getDurationSec() / 3600f, v.controller.getNeeds().energy, 1e-5f)
        val timer = assertNotNull(v.timer())
        assertTrue(timer.getDelayMs() in 20000..30000)
        val next = timer.getDelayMs() / 1000f
        // One second beyond the drawn wait is enough for the timer to start the next scene.
        assertTrue(v.runUntil(next + 1f) { v.scene() != null })
        assertTrue(v.scene()!!.isRunning)
    }

    @Test
    fun atNightTheRoutineOnlyShakesItsFistOrComesOutWithTheGun() {
        val v = TestVillage(hour = 23f)
        v.controller.start()
        val scenes = mutableSetOf<Any>()
        // The predicate always returns false, so all 600 s of scenes and waits are watched.
        v.runUntil(600f) {
            v.scene()?.let { scenes.add(it::class) }
            false
        }
        assertEquals(setOf<Any>(GrandpaSingleAction::class), scenes)
        val doors = v.actions.filter { it in doorActions }.toSet()
        assertTrue(doors.isNotEmpty())
        assertTrue(setOf("ShakeFistAction", "GunAction").containsAll(doors), "$doors")
    }

    @Test
    fun theChickensMajorityChoosesFeedingOrMushroomingOnceTheChickenIsLoaded() {
        val v = TestVillage()
        val chickens = v.view.getLandscape().getChickens().members
        // The first three chickens get state 0 and the others 25; the states are swapped later to
        // change which entry is refused.
        chickens.forEachIndexed { k, chicken -> chicken.state = if (k < 3) 0 else 25 }
        v.controller.start()
        // The chickens' entry weighs 100 of 126.5; a refused draw is drawn again among the others.
        fun drawn(kind: KClass<*>) = List(100) { v.controller.updateRoutine(); v.scene() }.count { kind.isInstance(it) }
        // Before any tick the chicken is not loaded yet, so the basket is refused and redrawn
        // among the other entries.
        assertTrue(drawn(BasketScene::class) < 50, "refused until the chicken is loaded")
        // One tick loads the chicken, after which the same draws mostly yield the basket.
        v.tick()
        assertTrue(drawn(BasketScene::class) > 50)
        chickens.forEachIndexed { k, chicken -> chicken.state = if (k < 3) 25 else 0 }
        // With the states swapped, the chickens' entry starts a single action instead, and that
        // now wins most draws.
        assertTrue(drawn(GrandpaSingleAction::class) > 50)
    }

    // ---- canRun, through runIfAllowed and runIfAllowedWithCallback ----

    @Test
    fun runIfAllowedWithCallbackBuildsASnowmanOnlyInWinter() {
        var called: GrandpaScene? = null
        val summer = TestVillage()
        // A refusal neither calls the callback nor leaves any script on the controller.
        assertEquals(refused, summer.controller.runIfAllowedWithCallback(0) { called = it }.first)
        assertNull(called)
        assertNull(summer.controller.getScript2())

        val winter = TestVillage(season = "winter")
        val (status, scene) = winter.controller.runIfAllowedWithCallback(0) { called = it }
        assertEquals(ok, status)
        assertIs<GrandpaSnowman>(scene)
        // The callback gets the very scene that is returned and set as the current script, and it
        // is already running.
        assertSame(scene, called)
        assertSame(scene, winter.controller.getScript2())
        assertTrue(scene.isRunning)
    }

    @Test
    fun runIfAllowedSledsOnlyInWinterAndNeedsAnActor() {
        assertEquals(refused, TestVillage().sledding())

        val winter = TestVillage(season = "winter")
        winter.controller.playStandAction()
        val standing = winter.controller.getScript2()
        // A null actor is refused even in winter, and the standing script stays current.
        assertEquals(refused, winter.controller.runIfAllowed(null, 0) {}.first)
        assertSame(standing, winter.controller.getScript2())
        val (status, scene) = winter.controller.runIfAllowed(winter.grandpa, 0) {}
        assertEquals(ok, status)
        assertIs<PigSleddingScene>(scene)
        assertSame(scene, winter.controller.getScript2())
    }

    @Test
    fun aProvidedTemperatureOutsideItsRangeRefuses() {
        // With neither temperature set, the missing values do not refuse the snowman.
        val v = TestVillage(season = "winter", temperature = null, water = null)
        assertEquals(ok, v.snowman())
        val weather = v.view.getLandscapeContext().getWeather()
        // 51 °C in the air refuses, while -50 °C is still inside the range.
        weather.temperature.celsius = 51f
        assertEquals(refused, v.snowman())
        weather.temperature.celsius = -50f
        assertEquals(ok, v.snowman())
        // Water at 60 °C refuses both calls, independent of the air temperature.
        weather.water.temperature.celsius = 60f
        assertEquals(refused, v.snowman())
        assertEquals(refused, v.sledding())
    }

    @Test
    fun hoursOutside6To21Refuse() {
        val v = TestVillage(season = "winter")
        // Both ends of the 6 to 21 range are allowed; one hour outside either end is refused; the
        // same village is reused, only the clock changes.
        for ((hour, expected) in listOf(5 to refused, 6 to ok, 21 to ok, 22 to refused)) {
            v.setHour(hour)
            assertEquals(expected, v.snowman(), "snowman at $hour h")
            assertEquals(expected, v.sledding(), "sledding at $hour h")
        }
    }

    @Test
    fun aTiredGrandpaBuildsNoSnowmanButStillSleds() {
        val v = TestVillage(season = "winter")
        // After 2500 the grandpa is not tired enough to be refused; another 100 makes isTired
        // true.
        v.controller.getNeeds().passTime(2500f)
        assertEquals(ok, v.snowman())
        v.controller.getNeeds().passTime(100f)
        assertTrue(v.controller.getNeeds().isTired())
        assertEquals(refused, v.snowman())
        // Tiredness refuses only the snowman; sledding is still allowed.
        assertEquals(ok, v.sledding())
    }

    @Test
    fun cloudsPrecipitationAndThunderDoNotStopSnowmanOrSledding() {
        val v = TestVillage(season = "winter", clouds = "overcast", precipitation = true, thunder = true)
        assertEquals(ok, v.snowman())
        assertEquals(ok, v.sledding())
    }

    // ---- startNeedAction ----

    @Test
    fun atNightTheNeedActionDependsOnProgressAndResetsIt() {
        val v = TestVillage(hour = 23f)
        v.controller.startNeedAction()
        // At night with the starting progress, the need action comes out with the gun, and
        // progress is then reset to 0.05.
        assertEquals("GunAction", v.firstAction())
        assertEquals(0.05f, v.controller.getNeeds().getProgress())

        v.controller.getNeeds().setProgress(0.08f)
        v.controller.startNeedAction()
        // A progress of 0.08 at night gives the fist instead, and again leaves 0.05.
        assertEquals("ShakeFistAction", v.firstAction())
        assertEquals(0.05f, v.controller.getNeeds().getProgress())
    }

    @Test
    fun outsideTheNightPhaseTheNeedActionPeepsOutAndLowersProgress() {
        val evening = TestVillage(hour = 20f)
        evening.controller.getNeeds().setProgress(0.5f)
        evening.controller.startNeedAction()
        assertEquals("PeepOutCandleAction", evening.firstAction())
        // In the evening a progress of 0.5 is lowered to 0.4 with the candle variant.
        assertEquals(0.4f, evening.controller.getNeeds().getProgress(), 1e-6f)

        val day = TestVillage(hour = 12f)
        day.controller.getNeeds().setProgress(0.12f)
        day.controller.startNeedAction()
        assertEquals("PeepOutAction", day.firstAction())
        // At noon 0.12 ends at 0.05, not at 0.02, so the result is not a plain subtraction of 0.1.
        assertEquals(0.05f, day.controller.getNeeds().getProgress())
    }

    @Test
    fun aLockedScriptBlocksTheNeedAction() {
        val v = TestVillage()
        v.controller.getNeeds().setProgress(0.5f)
        v.controller.setScriptLocked(true)
        v.controller.startNeedAction()
        // While locked, no script is started and progress keeps its value.
        assertNull(v.controller.getScript2())
        assertEquals(0.5f, v.controller.getNeeds().getProgress())
    }

    // ---- seasonal script, runScriptAt ----

    @Test
    fun theSeasonalScriptIsWinterFishingInWinterElseFishing() {
        val summer = TestVillage()
        assertIs<GrandpaFishing>(summer.controller.createSeasonalScript().second)
        // createSeasonalScript only builds the scene, returned as the pair's second value; it does
        // not make it current.
        assertNull(summer.controller.getScript2())
        assertIs<WinterFishingScene>(TestVillage(season = "winter").controller.createSeasonalScript().second)
    }

    @Test
    fun runScriptAtRunsTheSeasonalScript() {
        val v = TestVillage(season = "winter")
        // runScriptAt(0) builds the seasonal scene and also runs it.
        v.controller.runScriptAt(0)
        val scene = assertIs<WinterFishingScene>(v.controller.getScript2())
        assertTrue(scene.isRunning)
    }

    // ---- restricted actions, timer ----

    @Test
    fun gunAndPeepOutAreRestrictedActions() {
        val v = TestVillage()
        for ((variant, restricted) in listOf(0 to false, 3 to true, 4 to true, 5 to true)) {
            // Each play replaces the previous scene in the same village; the tick makes the new
            // door action current before the check.
            v.controller.playGallopAction(variant)
            v.tick()
            assertEquals(restricted, v.controller.isPlayingRestrictedAction(), "variant $variant")
        }
    }

    @Test
    fun waitingInASceneIsARestrictedAction() {
        val v = TestVillage()
        v.controller.playBoolAction(false)
        // Swimming reaches a WaitAction within 120 s, and that action counts as restricted.
        assertTrue(v.runUntil(120f) { v.scene()?.getActionClass()?.simpleName == "WaitAction" })
        assertTrue(v.controller.isPlayingRestrictedAction())
    }

    @Test
    fun theWaitTimerRunsUnrestrictedAndIsHiddenWhileLocked() {
        val v = TestVillage(hour = 23f, mode = 4)
        v.controller.start()
        assertTrue(v.controller.isTimerRunning)
        // A running wait timer is not a restricted action.
        assertFalse(v.controller.isPlayingRestrictedAction())
        v.controller.setScriptLocked(true)
        // Locking hides the timer from isTimerRunning; after unlocking, it still fires and starts
        // a scene within 31 s.
        assertFalse(v.controller.isTimerRunning)
        v.controller.setScriptLocked(false)
        assertTrue(v.runUntil(31f) { v.scene() != null })
        assertFalse(v.controller.isTimerRunning)
    }

    // ---- locking ----

    @Test
    fun aLockedScriptIsCancelledAndTheHorseDisengagedOnTheNextPlay() {
        val v = TestVillage()
        v.controller.playStandAction()
        val locked = assertNotNull(v.scene())
        v.horse().setEngaged(true)
        v.controller.setScriptLocked(true)
        assertTrue(v.controller.isScriptActive())

        // A bare animation leaves a locked script active and the horse engaged.
        v.controller.playAnimation("sleigh/idle")
        assertTrue(v.controller.isScriptActive())
        assertTrue(v.horse().isEngaged())

        // A scene start cancels the locked script, disengages the horse and then runs the new
        // coffee scene.
        v.controller.playSitAction(0)
        assertFalse(v.controller.isScriptActive())
        assertFalse(v.horse().isEngaged())
        assertFalse(locked.isRunning)
        assertIs<GrandpaCoffee>(v.scene())

        v.horse().setEngaged(true)
        // The lock ended with the cancelled script, so the next play leaves the horse engaged.
        v.controller.playSitAction(0)
        assertTrue(v.horse().isEngaged())
    }

    @Test
    fun aRefusedRunStillEndsALockedScript() {
        val v = TestVillage()
        v.horse().setEngaged(true)
        v.controller.setScriptLocked(true)
        // Summer refuses the snowman, yet the locked script still ends and the horse is released.
        assertEquals(refused, v.snowman())
        assertFalse(v.controller.isScriptActive())
        assertFalse(v.horse().isEngaged())
    }

    // ---- season ----

    @Test
    fun winterAndTheWestRegionOverrideTheSeasonOverride() {
        fun season(season: String, region: VillageLook.Region): String {
            val v = TestVillage(season = season, region = region)
            // The override is set before the scene that reads it, and the season is read back
            // after playStretchAction.
            v.controller.setSeasonOverride("carnival")
            v.controller.playStretchAction()
            return v.controller.getSeason()
        }
        // Winter and the west region win over the override; only summer in the east keeps
        // "carnival".
        assertEquals("winter2", season("winter", VillageLook.Region.EAST))
        assertEquals("winter_american", season("winter", VillageLook.Region.WEST))
        assertEquals("american", season("summer", VillageLook.Region.WEST))
        assertEquals("carnival", season("summer", VillageLook.Region.EAST))
    }

    // ---- weather ----

    @Test
    fun weatherChangesUpdateTheNeedsUntilDisposed() {
        val v = TestVillage(hour = 12f)
        v.controller.start()
        val onChange = v.view.getLandscapeContext().getWeather().onChange
        v.setHour(23)
        // A weather change makes the controller reread the clock, giving phase 0 at 23 h.
        onChange.dispatch(null)
        assertEquals(0, v.controller.getNeeds().getPhase())
        v.controller.dispose()
        v.setHour(12)
        onChange.dispatch(null)
        // After dispose, the change at noon no longer reaches the needs, so the phase stays 0.
        assertEquals(0, v.controller.getNeeds().getPhase())
    }
}
