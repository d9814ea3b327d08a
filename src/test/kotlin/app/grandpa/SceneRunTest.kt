/*
 * Plays each grandpa scene from the controller call that starts it and checks that it reaches its
 * end without outside help. The run helper builds a fresh TestVillage, makes the start call, and
 * records the scene and whether the grandpa is visible before any tick. It then ticks in simulated
 * time, logging a Step whenever the current action name changes and collecting every track-0 clip
 * name. The Run extensions read those records: endsAtLook, walksOutOfDoor and placedAtOnce.
 * startStates runs one call with start states 0 and 1, each in its own village. A few tests tick
 * the village themselves to watch nodes, positions or stage children.
 */
package app.grandpa

import org.junit.jupiter.api.Test
import kotlin.math.abs
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** Each scene, started through the controller call that builds it, plays to its end by itself. */
class SceneRunTest {
    /**
     * A snapshot taken on the tick where the current action changed: the grandpa's visibility and
     * world x/z, the scene's node and its track-0 clip at that moment.
     */
    private class Step(val action: String, val visible: Boolean, val x: Float, val z: Float, val node: Int, val clip: String)

    /**
     * shownAtStart is read right after the start call, before the first tick; ended is what
     * runUntil returned.
     */
    private class Run(
        val village: TestVillage, val scene: GrandpaScene, val shownAtStart: Boolean,
        val steps: List<Step>, val clips: Set<String>, val ended: Boolean
    ) {
        /**
         * Built from steps, so repeated names in a row are already collapsed by the check in run.
         */
        val actions get() = steps.map { it.action }
    }

    /**
     * Action names that count as walking; walksOutOfDoor looks for the door exit only before the
     * first of these.
     */
    private val walks = setOf("MoveBy", "DelayAction")

    /** Starts a scene with [call] and ticks until it ends or [seconds] of simulated time passed. */
    private fun run(season: String = "summer", seconds: Float = 300f, call: TestVillage.() -> Unit): Run {
        val v = TestVillage(season = season)
        v.call()
        // Fails the test when the call left no GrandpaScene as the controller's script, and
        // otherwise yields it as non-null.
        val scene = assertNotNull(v.scene())
        val shown = v.grandpa.isVisible
        val steps = mutableListOf<Step>()
        val clips = linkedSetOf<String>()
        // runUntil checks the predicate before each tick and once more after the time is used up,
        // so the first check sees an empty action log.
        val ended = v.runUntil(seconds) {
            val a = v.actions.lastOrNull()
            // A step is added only when the village's last logged action differs from the last
            // recorded one, so each action appears once per stretch it stays current.
            if (a != null && a != steps.lastOrNull()?.action) {
                steps += Step(a, v.grandpa.isVisible, v.grandpa.worldX, v.grandpa.worldZ, scene.getCurrentNode(), scene.getTrackNames()[0])
            }
            // Collected on every check, not only on action changes; the linked set keeps
            // first-seen order, which the firewood test's exact list relies on.
            clips += scene.getTrackNames()[0]
            // Returns true once the scene stopped; ended is false only when the full simulated
            // time ran out with the scene still running.
            !scene.isRunning
        }
        return Run(v, scene, shown, steps, clips, ended)
    }

    /**
     * hidden defaults to true; the pig pursuit and sledding pass false because he stays on screen
     * when they end.
     */
    private fun Run.endsAtLook(hidden: Boolean = true) {
        assertTrue(ended, "${scene::class.simpleName} ends by itself: $actions")
        assertEquals("LookAction", actions.last())
        if (hidden) assertFalse(village.grandpa.isVisible, "hidden at the end")
    }

    /** Start state 0: in the house at first; before any walk he comes out of the door at node 2. */
    private fun Run.walksOutOfDoor() {
        assertFalse(shownAtStart, "in the house at the start")
        // With no walk at all, the whole action list is searched for the exit.
        val firstWalk = actions.indexOfFirst { it in walks }.let { if (it < 0) steps.size else it }
        // subList excludes the walk itself, so out is the last ExitAction before he first moves.
        val out = actions.subList(0, firstWalk).lastIndexOf("ExitAction")
        assertTrue(out >= 0, "comes out of the door before walking: $actions")
        // Node 2 is taken as the door; the graph position's y is compared with the world z.
        val door = scene.getGraph().getNode(2).getPosition()
        assertEquals(door.x, steps[out].x)
        assertEquals(door.y, steps[out].z)
        // The step after the exit shows his visibility once the next action has begun.
        assertTrue(steps[out + 1].visible, "visible after the door")
    }

    /** Start state 1: shown in place at once, no door transition first. */
    private fun Run.placedAtOnce() {
        assertTrue(shownAtStart, "shown at once")
        // A door exit as the first action would mean he was walked out of the house instead of
        // placed.
        assertNotEquals("ExitAction", actions.first())
    }

    private fun startStates(season: String = "summer", call: TestVillage.(Int) -> Unit) {
        // startStates takes the start state as the lambda's argument and runs each state in a new
        // village, so the two runs share no state.
        run(season) { call(0) }.apply { walksOutOfDoor(); endsAtLook() }
        run(season) { call(1) }.apply { placedAtOnce(); endsAtLook() }
    }

    @Test
    fun coffee() = startStates { controller.playSitAction(it) }

    @Test
    fun firewoodComesOutAndGoesBackIn() = run { controller.playRestAction() }.run {
        assertFalse(shownAtStart)
        // Empty clip names are dropped; the rest must be exactly these two, in this order.
        assertEquals(listOf("home_in", "home_out"), clips.filter { it.isNotEmpty() })
        endsAtLook()
    }

    @Test
    fun pigPursuitRunsAcrossAndLooks() = run { controller.playStretchAction() }.endsAtLook(hidden = false)

    @Test
    fun walkAroundHouseKeepsWalkingItsRoute() {
        val v = TestVillage()
        v.controller.playLieDownAction()
        val scene = assertNotNull(v.scene())
        val nodes = mutableListOf<Int>()
        // The predicate always returns false, so all 300 s are played, and only changes of node
        // are kept.
        v.runUntil(300f) {
            if (nodes.lastOrNull() != scene.getCurrentNode()) nodes += scene.getCurrentNode()
            false
        }
        // This scene has no end of its own: after 300 s it still runs and he is still shown.
        assertTrue(scene.isRunning)
        assertTrue(v.grandpa.isVisible)
        val route = listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2)
        // The ten nodes must appear in this order as a consecutive window at least twice, proving
        // the route repeats.
        assertTrue(nodes.windowed(route.size).count { it == route } >= 2, "route walked twice: $nodes")
    }

    @Test
    fun sunbathe() = startStates { controller.playEatAction(it) }

    /** Start state 0 queues no door transition: his walk to the well passes the door first, with the well's pair. */
    @Test
    fun well() {
        run { controller.playNeighAction(0) }.apply {
            walksOutOfDoor()
            // The clip is read on the first action change, so this is the clip he plays while
            // leaving the door.
            assertEquals("well/home_in_45", steps.first().clip)
            endsAtLook()
        }
        run { controller.playNeighAction(1) }.apply { placedAtOnce(); endsAtLook() }
    }

    /** State 0 through runScriptAt, state 1 through createSeasonalScript. */
    private fun TestVillage.seasonal(state: Int) =
        if (state == 0) controller.runScriptAt(0) else controller.runScript(assertNotNull(controller.createSeasonalScript(1).second))

    @Test
    fun fishing() = startStates {
        seasonal(it)
        assertTrue(scene() is GrandpaFishing)
    }

    @Test
    fun goldenFishStartsAtSpot18WithTheCatch() = run {
        // Built directly with start state 0 and the golden catch, so it starts at the catch
        // instead of the usual fishing.
        controller.runScript(GrandpaFishing(controller, grandpa, 0).apply { setCatchType("goldenFish") })
    }.run {
        assertTrue(shownAtStart)
        assertEquals("FishingSuccessAction", actions.first())
        // Node and x are read on the first action change, so he must already stand at node 18 when
        // the catch plays.
        assertEquals(18, steps.first().node)
        assertEquals(scene.getGraph().getNode(18).getPosition().x, steps.first().x)
        endsAtLook()
    }

    @Test
    fun winterFishing() = startStates("winter") {
        seasonal(it)
        assertTrue(scene() is WinterFishingScene)
    }

    @Test
    fun kite() = startStates { controller.playRideAction(it) }

    @Test
    fun artistPlacedAtOncePaintsItsVariantsSet() {
        run { controller.playTrotAction(0) }.apply { placedAtOnce(); endsAtLook() }
        // Both artist calls with state 0 place him at once; the pose call must also reach the
        // summer tree's finish clip.
        run { controller.playPoseAction(0) }.apply { placedAtOnce(); endsAtLook(); assertTrue("artist/summer_tree/finish" in clips, "$clips") }
        run { controller.playTrotAction(1) }.apply {
            endsAtLook()
            // State 1 must play the start, the sixth paint clip and the finish of this variant.
            assertTrue(clips.containsAll(listOf("artist/monalisa/start", "artist/monalisa/paint_6", "artist/monalisa/finish")), "$clips")
        }
    }

    @Test
    fun singleAnimationPlaysItsClipAndFinishes() = run { controller.playAnimation("mini_scene/sweat") }.run {
        assertTrue(ended)
        assertTrue("mini_scene/sweat" in clips)
        // A bare animation stops after its clip and never queues the closing LookAction.
        assertFalse("LookAction" in actions)
    }

    @Test
    fun swimmingFromTheHouseAsGrandpaAndAsTheDuck() {
        run { controller.playBoolAction(false, 0) }.apply {
            walksOutOfDoor()
            endsAtLook()
            assertTrue("swimming/swim" in clips)
        }
        run { controller.playBoolAction(true, 0) }.apply {
            walksOutOfDoor()
            endsAtLook()
            assertTrue("DuckSwimTask" in actions)
            // Clips without a slash, such as empty names, are ignored; every named clip must come
            // from the duck set.
            assertTrue(clips.filter { '/' in it }.all { it.startsWith("duck/") }, "duck clips only: $clips")
        }
    }

    @Test
    fun swimmingPlacedAtOnce() {
        run { controller.playBoolAction(false, 1) }.apply { placedAtOnce(); endsAtLook() }
        run { controller.playBoolAction(true, 1) }.apply { placedAtOnce(); endsAtLook() }
    }

    @Test
    fun pigSleddingInWinter() = run("winter") {
        // The pair's first value is the status; the scene itself is read back through scene() in
        // run.
        assertEquals(VillageHorseController.ScriptStatus.SUCCESS, controller.runIfAllowed(grandpa, 0) {}.first)
    }.endsAtLook(hidden = false)

    @Test
    fun snowmanInWinter() = startStates("winter") {
        assertEquals(VillageHorseController.ScriptStatus.SUCCESS, controller.runIfAllowedWithCallback(it) {}.first)
    }

    @Test
    fun snowmanIsKeptUnlessStartState2BuildsANewOne() {
        val v = TestVillage(season = "winter")
        fun build(state: Int): List<String> {
            // Each build reuses the same winter village, so a kept snowman from an earlier build
            // stays on the stage.
            v.controller.runIfAllowedWithCallback(state) {}
            val scene = v.scene()!!
            // Only the actions logged after this index belong to this build.
            val from = v.actions.size
            assertTrue(v.runUntil(300f) { !scene.isRunning })
            return v.actions.drop(from)
        }
        // single fails when no child or more than one child has this name, so exactly one snowman
        // must exist each time.
        fun snowman() = v.view.getStage().container().children.single { it.name == "snowman_spn" }
        assertTrue("PartAction" in build(0))
        val first = snowman()
        assertFalse("PartAction" in build(0), "the kept snowman is not built again")
        assertSame(first, snowman())
        // Start state 2 builds again, and the stage then holds a new child instead of the kept
        // one.
        assertTrue("PartAction" in build(2))
        assertNotSame(first, snowman())
    }

    /** He advances along his line, ends each pass by its distance and turns, until the 180 s limit. */
    @Test
    fun mowerMowsBackAndForth() {
        val v = TestVillage()
        v.controller.playFeedAction(0)
        val scene = v.scene()!!
        val xs = mutableListOf<Float>()
        val facings = mutableListOf<Int>()
        assertTrue(v.runUntil(300f) {
            // Positions and facings are sampled only while the mowing action is current, not
            // during his walk there.
            if (scene.getActionClass().simpleName == "MowAction") {
                xs += v.grandpa.worldX
                if (facings.lastOrNull() != scene.facing) facings += scene.facing
            }
            !scene.isRunning
        })
        // Span of at least 150 units along x across all passes.
        assertTrue(xs.max() - xs.min() >= 150f, "mowed from ${xs.min()} to ${xs.max()}")
        // Three distinct facings in a row mean at least two turns.
        assertTrue(facings.size >= 3, "turns: $facings")
        // Each sample is one 50 ms tick apart, so under 5 units per tick is under 5 / 0.05 = 100
        // units per second.
        assertTrue(xs.zipWithNext().all { (a, b) -> abs(b - a) < 5f }, "under 100 units a second")
    }

    @Test
    fun mower() = startStates { if (it == 0) controller.playFeedAction(0) else controller.playGrazeAction(1) }

    @Test
    fun basket() = startStates { controller.playDrinkRandomAction(it) }

    @Test
    fun shaman() = startStates { if (it == 0) controller.playShakeAction(0) else controller.playGreetAction(1) }

    @Test
    fun wander() = startStates { if (it == 0) controller.playStandAction(0) else controller.playSnoreAction(1) }

    @Test
    fun woodcutter() = startStates { controller.playDoorAction(it) }

    @Test
    fun iceSkating() = startStates("winter") { controller.playDrinkAction(it) }

    @Test
    fun iceSkatingJumpPlaysLastochkaAtSpot18() {
        val v = TestVillage(season = "winter")
        // Built directly with start state 0 and the jump preset, so no door exit comes first.
        val scene = GrandpaIceSkating(v.controller, v.grandpa, v.controller.getNeeds(), 0).apply { setCurrentAction("jump") }
        v.controller.runScript(scene)
        // Spot 18's point gives x and the world z through its y; he is placed 80 and 50 units off
        // it before any tick.
        val spot = scene.getLandscape().getSpot(18).getPoint()
        assertTrue(v.grandpa.isVisible)
        assertEquals(spot.x + 80f, v.grandpa.worldX)
        assertEquals(spot.y + 50f, v.grandpa.worldZ)
        assertEquals("skates/lastochka", scene.getTrackNames()[0])
        assertTrue(v.runUntil(300f) { !scene.isRunning })
        // v.actions is logged by tick, so its first entry is the first action current after start.
        assertFalse("ExitAction" == v.actions.first())
    }

    @Test
    fun singleActionDoorVariantsPlayOnlyTheDoorAction() {
        val doorActions = mapOf(0 to "ShakeFistAction", 3 to "GunAction", 4 to "PeepOutAction", 5 to "PeepOutCandleAction")
        for ((variant, action) in doorActions) {
            run { controller.playGallopAction(variant) }.apply {
                // The whole action list is exactly two names: the variant's door action and the
                // closing look.
                assertEquals(listOf(action, "LookAction"), actions)
                endsAtLook()
            }
        }
    }

    @Test
    fun singleActionFeedingWalksToNode20AndFeedsTheChickens() = run { controller.playGallopAction(1) }.run {
        val feeding = steps.first { it.action == "FeedChickenAction" }
        assertEquals(20, feeding.node)
        // The identity check stops at the first feeding step; some walk must come before it.
        assertTrue(steps.takeWhile { it !== feeding }.any { it.action == "MoveBy" })
        // Food above zero shows that feeding reached the village's chickens.
        assertTrue(scene.getVillage().getChickens().food > 0)
        endsAtLook()
    }
}
