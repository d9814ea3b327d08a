/*
 * Drives the controller through TestVillage the way the host does, advancing test time with tick
 * and runUntil, and checks what can be observed: the running action's class name, the clip on
 * track 0 of grandpa and the door, visibility, position, and the recorded action names and events.
 * The probe helper builds an anonymous GrandpaScene that queues only what the test passes in, so
 * queue and repeat rules can be checked without a real scene's plan.
 */
package app.grandpa

import action.ExitAction
import action.LookAction
import action.TimedTask
import org.junit.jupiter.api.Test
import script.ScriptTimer
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** The runtime rules the grandpa scenes rest on, driven through the controller as the host drives it. */
class GrandpaSceneTest {
    /**
     * getCurrent(0) is null when track 0 plays nothing, so the name is nullable and any comparison
     * with a clip name is then false.
     */
    private fun TestVillage.clip() = grandpa.getSpine().state.getCurrent(0)?.animationName

    private fun TestVillage.doorClip() = view.getLandscape().getDoor().getSpine().state.getCurrent(0)?.animationName

    /**
     * Null when no scene is running; otherwise the simple class name of the action the scene is
     * on.
     */
    private fun TestVillage.current() = scene()?.getActionClass()?.simpleName

    /** A village whose controller was started, first waiting on its timer (mode 4). */
    private fun started() = TestVillage(mode = 4).also { it.controller.start() }

    /** A scene of the test's own that queues [opening] and nothing more. */
    private fun TestVillage.probe(repeating: Boolean = false, opening: GrandpaScene.() -> Unit = {}) =
        object : GrandpaScene("grandpa_probe", controller, grandpa, 0) {
            // Set in init, before the controller is handed the scene, since whether it repeats
            // decides if an empty queue ends it.
            init {
                isRepeating = repeating
            }

            // The lambda runs with the scene as receiver, so a test can call addAction directly in
            // it.
            override fun planActions() = opening()
        }

    @Test
    fun `Finish handed to the scene ends the current action`() {
        val v = TestVillage()
        v.controller.playFeedAction(0)
        // Passes only if mowing is reached within 90 s and neither the show step nor the line step
        // is among the recorded actions.
        assertTrue(v.runUntil(90f) { v.current() == "MowAction" }, "the mower's show and line steps never ended: ${v.actions}")
        assertFalse(v.actions.any { it == "ShowMowerAction" || it == "BeginLineAction" }, "${v.actions}")
    }

    @Test
    fun `the idle hooks are asked when the queue is empty and the scene finishes when they queue nothing`() {
        val v = started()
        v.controller.playAnimation("mini_scene/sweat")
        val single = v.scene()!!
        assertTrue(v.runUntil(10f) { !single.isRunning })
        // The sweat clip is about two seconds long, so an end between 2 and 2.5 s means the scene
        // stopped right after it instead of waiting on the queue.
        assertTrue(single.elapsedTime() in 2f..2.5f, "ended at ${single.elapsedTime()} s, not after its clip")
        assertIs<ScriptTimer>(v.controller.getScript2(), "a finished scene is followed by the wait timer")

        val round = TestVillage()
        round.controller.playLieDownAction()
        val house = round.scene()!!
        var arrivals = 0
        var at9 = false
        round.runUntil(900f) {
            // Counts only arrivals: the count rises when he is at point 9 and was not on the tick
            // before, so standing there counts once; two arrivals show the walk was planned again.
            if (house.isAtPoint(9) && !at9) arrivals++
            at9 = house.isAtPoint(9)
            arrivals >= 2
        }
        assertTrue(house.isRunning && arrivals >= 2, "the walk round the house is asked for again: $arrivals rounds")

        val idle = TestVillage()
        val repeating = idle.probe(repeating = true)
        idle.controller.runScript(repeating)
        // The condition is never true, so the full 5 s are run.
        idle.runUntil(5f) { false }
        assertTrue(repeating.isRunning, "a repeating scene waits on an empty queue")
        val plain = idle.probe()
        idle.controller.runScript(plain)
        // One tick is enough for a non-repeating probe with an empty queue to stop.
        idle.tick()
        assertFalse(plain.isRunning)
    }

    @Test
    fun `ExitAction brings him out at the door when hidden and takes him in when shown`() {
        val v = TestVillage()
        // Moved to x 0 first, so matching the door's x later proves ExitAction placed him there.
        v.grandpa.worldX = 0f
        // The first ExitAction runs while he is hidden and the second while shown; the long
        // TimedTask keeps the scene alive afterwards so the hidden state can be read.
        v.controller.runScript(v.probe { addAction(ExitAction()); addAction(ExitAction()); addAction(TimedTask(1000)) })
        v.tick()
        assertEquals("ExitAction", v.current())
        val door = v.view.getLandscape().getGraph().getNode(2).getPosition()
        assertTrue(v.grandpa.isVisible && v.grandpa.worldX == door.x && v.grandpa.worldZ == door.y, "shown at node 2")
        assertEquals("home_in" to "open_home_in", v.clip() to v.doorClip())
        assertTrue(v.runUntil(5f) { v.clip() == "home_out" }, "the second pass goes in")
        assertEquals("open_home_out", v.doorClip())
        assertTrue(v.grandpa.isVisible)
        assertTrue(v.runUntil(5f) { v.current() == "TimedTask" })
        assertFalse(v.grandpa.isVisible, "hidden once the exit clip ended")
    }

    @Test
    fun `a restless grandpa pauses after the door before his first walk, a rested one does not`() {
        // Four runs: energy 0.4 and 1 against the sit and feed scenes.
        for (energy in listOf(0.4f, 1f)) for (play in listOf<VillageHorseController.() -> Unit>({ playSitAction(0) }, { playFeedAction(0) })) {
            val v = TestVillage()
            // Energy starts at 1, so adding energy - 1 sets it exactly; 0.4 is below 0.5, so that
            // grandpa is restless.
            v.controller.getNeeds().add(energy - 1f)
            v.controller.play()
            assertTrue(v.runUntil(30f) { "MoveBy" in v.actions })
            // The actions before the first walk; the last of them must be PauseAction at 0.4 and
            // ExitAction at 1.
            val out = v.actions.takeWhile { it != "MoveBy" }
            assertEquals(if (energy < 0.5f) "PauseAction" else "ExitAction", out.last(), "energy $energy: $out")
        }
    }

    @Test
    fun `the start state picks the opening and SetStateTask changes it`() {
        val walk = TestVillage()
        walk.controller.playRideAction(0)
        val kite = walk.scene()!!
        assertTrue(kite.hasState(0) && !kite.hasFlag(1))
        assertTrue(walk.runUntil(60f) { walk.current() == "UnrollAction" }, "${walk.actions}")
        assertTrue("ExitAction" in walk.actions)
        // Reaching the unroll step must have gone through SetStateTask, leaving state 1, flag 1
        // and stage 1.
        assertTrue(kite.hasState(1) && kite.hasFlag(1) && kite.getStage() == 1, "SetStateTask stored state 1")

        val inPlace = TestVillage()
        inPlace.controller.playRideAction(1)
        assertTrue(inPlace.grandpa.isVisible, "state 1 starts in place")
        assertTrue(inPlace.runUntil(60f) { inPlace.current() == "UnrollAction" })
        assertFalse("ExitAction" in inPlace.actions, "${inPlace.actions}")
    }

    @Test
    fun `a play call cancelling a scene runs its end hooks without the finish listener`() {
        val v = started()
        v.controller.playSitAction(0)
        val coffee = v.scene()!!
        assertTrue(v.runUntil(60f) { v.current() == "CoffeeAction" })
        // Replacing the running coffee scene: its end hooks post exactly one post and one finish
        // event, in that order.
        v.controller.runScriptAt(0)
        val fishing = v.scene()!!
        assertFalse(coffee.isRunning)
        assertEquals(listOf("post grandpa_coffee", "finish grandpa_coffee"), v.events.filter { "grandpa_coffee" in it })
        assertTrue("post fishing" in v.events)
        v.tick()
        // The finish listener would have put a wait timer in place of the new scene; the same
        // fishing scene must still be there after a tick.
        assertSame(fishing, v.controller.getScript2(), "no wait timer replaced the new scene")
        assertTrue(fishing.isRunning)

        // While locked, a play call still cancels the running scene once and stores the new one,
        // but leaves it inactive.
        v.controller.setScriptLocked(true)
        v.controller.playSitAction(1)
        assertFalse(fishing.isRunning)
        assertEquals(1, v.events.count { it == "finish fishing" })
        assertIs<GrandpaCoffee>(v.controller.getScript2())
        assertFalse(v.controller.isScriptActive())
    }

    @Test
    fun `LookAction ends the scene and only a started controller then waits on a timer`() {
        val idle = TestVillage()
        idle.controller.playRestAction(0)
        val first = idle.scene()!!
        assertTrue(idle.runUntil(30f) { !first.isRunning })
        assertEquals(LookAction::class, first.getActionClass())
        // An unstarted controller keeps the finished scene as its script instead of a timer.
        assertSame(first, idle.controller.getScript2())

        val v = started()
        v.controller.playRestAction(0)
        val scene = v.scene()!!
        assertTrue(v.runUntil(30f) { !scene.isRunning })
        assertEquals(LookAction::class, scene.getActionClass())
        val timer = v.controller.getScript2()
        assertTrue(timer is ScriptTimer && timer.isRunning, "the wait timer runs after the scene")
    }
}
