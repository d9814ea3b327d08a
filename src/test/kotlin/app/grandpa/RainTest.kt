/*
 * Checks how each grandpa scene reacts to a rain event posted on the view's event bus while he is
 * at work. rainOn starts a scene, waits for a given working state, posts the rain, runs an
 * optional check, then records clip changes and action names until the scene stops on its own; the
 * result goes into a Rain record. leftWithin then bounds how fast the scene ended after the rain
 * and in total, and each test asserts the clips or actions of the way home.
 */
package app.grandpa

import event.EventBus
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertTrue

/** A `rain` event posted while grandpa is at work sends each scene home the way its rain handler says. */
class RainTest {
    /** From the rain on: when it fell (scene seconds), the clips ("walk:CLIP" on the way home) and actions. */
    private class Rain(val scene: GrandpaScene, val at: Float, val clips: List<String>, val actions: List<String>)

    /**
     * The entry on track 0, null when nothing plays there.
     */
    private fun TestVillage.entry() = grandpa.getSpine().state.getCurrent(0)

    /**
     * An empty name stands in for no clip, so startsWith and list checks need no null handling.
     */
    private fun TestVillage.clip() = entry()?.animationName ?: ""

    private fun TestVillage.current() = scene()?.getActionClass()?.simpleName

    private fun rain(v: TestVillage) = v.view.eventBus.post(EventBus.Event("rain"))

    /** Starts a scene by [play], waits until [atWork], rains, runs [then] and the scene until it ends by itself. */
    private fun rainOn(
        play: VillageHorseController.() -> Unit,
        atWork: TestVillage.() -> Boolean,
        then: TestVillage.() -> Unit = {}
    ): Rain {
        val v = TestVillage()
        v.controller.play()
        val scene = v.scene()!!
        assertTrue(v.runUntil(300f) { v.atWork() }, "${scene.javaClass.simpleName} never got to work")
        // The scene time of the rain and the count of actions so far, so only what follows the
        // rain is kept.
        val at = scene.elapsedTime()
        val from = v.actions.size
        val clips = mutableListOf<String>()
        rain(v)
        v.then()
        val ended = v.runUntil(300f) {
            // While a DelayAction runs, the walk clip the scene would use is recorded with a walk:
            // prefix instead of the track clip; a label equal to the last one is not added again,
            // so clips lists changes only.
            val seen = if (v.current() == "DelayAction") "walk:" + scene.getAnimName(0f, false) else v.clip()
            if (clips.lastOrNull() != seen) clips.add(seen)
            !scene.isRunning
        }
        assertTrue(ended, "${scene.javaClass.simpleName} did not leave after the rain")
        // Every scene here must end with LookAction after the rain.
        assertEquals("LookAction", v.actions.last())
        return Rain(scene, at, clips, v.actions.drop(from))
    }

    private fun Rain.leftWithin(seconds: Float, limit: Float) {
        val name = scene.javaClass.simpleName
        // Two bounds: rain at 50 s with limits 40 and 180 means the scene must end before 90 s and
        // before 180 s.
        assertTrue(scene.elapsedTime() - at < seconds, "$name took ${scene.elapsedTime() - at} s after the rain")
        assertTrue(scene.elapsedTime() < limit, "$name ended at ${scene.elapsedTime()} s, not before its $limit s")
    }

    @Test
    fun `coffee, basket, mower, sunbathe and wander leave early on rain`() {
        rainOn({ playSitAction(0) }, { current() == "CoffeeAction" }).apply {
            leftWithin(40f, 180f)
            assertTrue("GetUpAction" in actions, "coffee gets up: $actions")
            assertTrue("walk:run" in clips, "coffee runs home: $clips")
        }
        rainOn({ playDrinkRandomAction(0) }, { scene()!!.isAtPoint(36) }).apply {
            leftWithin(40f, 120f)
            assertTrue("walk:run" in clips, "basket runs home: $clips")
        }
        rainOn({ playFeedAction(0) }, { current() == "MowAction" }).apply {
            leftWithin(40f, 180f)
            // The first clip after the looping mow clip must be the finishing one.
            assertEquals("mow/mow_finish2", clips.first { it != "mow/mow" }, "mower finishes mowing: $clips")
        }
        rainOn({ playEatAction(0) }, { current() == "PlayAnimation" && clip() != "sunbathe/start" }).apply {
            leftWithin(40f, 120f)
            assertTrue("sunbathe/end" in clips, "sunbather gets up: $clips")
        }
        rainOn({ playSnoreAction(0) }, { clip().startsWith("mini_scene/") }, {
            val cut = entry()
            tick()
            // assertNotSame compares the entry objects, so even replaying the same clip would
            // count as dropping the current one.
            assertNotSame(cut, entry(), "the current phrase is dropped")
        }).apply {
            leftWithin(40f, 90f)
            assertTrue("walk:run" in clips, "wanderer runs home: $clips")
            assertFalse(clips.any { it.startsWith("mini_scene/") }, "no queued phrase after the rain: $clips")
        }
        // Rain after 90 s on the walk home: only the door exit and LookAction follow, the walk
        // itself needs no new actions.
        rainOn({ playStandAction(0) }, { scene()!!.elapsedTime() > 90f && current() == "DelayAction" }).apply {
            assertTrue("walk:run" in clips, "the walk home goes on running: $clips")
            assertEquals(listOf("ExitAction", "LookAction"), actions, "home_out only at the door")
        }
    }

    @Test
    fun `shaman ignores rain until he dances, then jumps for joy and leaves`() {
        val v = TestVillage()
        v.controller.playShakeAction(0)
        val scene = v.scene()!!
        assertTrue(v.runUntil(60f) { v.current() == "MoveBy" })
        rain(v)
        // The rain during the walk changes nothing; only the second rain, after the start clip,
        // makes him leave.
        assertTrue(v.runUntil(60f) { v.clip() == "schaman/start" }, "rain on the way is ignored")
        rain(v)
        val clips = mutableListOf<String>()
        assertTrue(v.runUntil(60f) { clips.add(v.clip()); !scene.isRunning })
        assertEquals("LookAction", v.actions.last())
        assertTrue("joy/joy_jump" in clips, "$clips")
        assertFalse("schaman/dance" in clips, "the queued dance is dropped: $clips")
    }

    @Test
    fun `a shaman cut off by the next scene no longer hears the rain`() {
        val v = TestVillage()
        v.controller.playShakeAction(1)
        assertTrue(v.runUntil(60f) { v.clip() == "schaman/dance" })
        v.controller.playSitAction(0)
        // Energy is lowered so that any change from a handler of the replaced shaman would break
        // the equality below.
        v.controller.getNeeds().add(-0.8f)
        val energy = v.controller.getNeeds().energy
        rain(v)
        assertEquals(energy, v.controller.getNeeds().energy, "no joy from a shaman who has gone")
    }

    @Test
    fun `swimmer and duck swim ashore and leave`() {
        val rest = listOf("MoveBy", "ExitAction", "LookAction")
        rainOn({ playBoolAction(false) }, { current() == "WaitAction" }, {
            tick()
            // One tick after the rain the underwater wait must already have given way to
            // surfacing.
            assertEquals("SurfaceTask", current(), "the wait under water ends at once")
        }).apply {
            assertEquals(listOf("SurfaceTask", "SwimTask", "IdleSwimTask", "ComeAshoreTask") + rest, actions)
            assertTrue("swimming/get_out_of_water" in clips, "$clips")
        }
        rainOn({ playBoolAction(true) }, { current() == "DuckSwimTask" }).apply {
            // DuckFlipTask is filtered out so the check does not depend on how often it ran.
            assertEquals(listOf("DuckSwimTask", "DuckComeAshoreTask") + rest, actions.filter { it != "DuckFlipTask" })
            assertTrue("duck/get_out_of_water" in clips, "$clips")
        }
    }

    @Test
    fun `woodcutter drops the pending chops and goes on to collect`() {
        rainOn({ playDoorAction(0) }, { current() == "ChopAnimation" }).apply {
            // After the rain the next action must be collecting, with no further chop or animation
            // steps queued before it.
            assertEquals("CollectAction", actions.first(), "$actions")
            assertFalse(actions.any { it == "ChopAnimation" || it == "PlayAnimation" }, "$actions")
            assertFalse("woodcutter/choop_wood_finish" in clips, "$clips")
            assertTrue(scene.elapsedTime() - at < 40f)
        }
    }
}
