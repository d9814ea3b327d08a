package app.grandpa

import core.DebugFlags
import landscape.LandscapeView
import spine.Actor
import threading.currentThread
import village.VillageLook

/** The village and the controller as the example host joins them, ticked in simulated time. */
class TestVillage(
    season: String = "summer",
    hour: Float = 12f,
    temperature: Float? = 22f,
    water: Float? = 20f,
    clouds: String = "clear",
    precipitation: Boolean = false,
    thunder: Boolean = false,
    region: VillageLook.Region = VillageLook.Region.EAST,
    mode: Int = 0
) {
    val view = LandscapeView(season, hour, temperature, water, clouds, precipitation, thunder, region, mode)
    val grandpa = Actor(view)
    val controller: VillageHorseController
    /** Every lasting and plain event as "post NAME", "finish NAME" or "cancel NAME". */
    val events = mutableListOf<String>()
    /** The current action's class name each time it changes. */
    val actions = mutableListOf<String>()

    init {
        DebugFlags.isDebug = false
        DebugFlags.isActionsDisabled = false
        grandpa.name = "grandpa"
        grandpa.isVisible = false
        view.getStage().container().addChild(grandpa)
        controller = VillageHorseController(grandpa)
        view.eventBus.observe { how, event -> events.add("$how ${event.name}") }
    }

    fun scene(): GrandpaScene? = controller.getScript2() as? GrandpaScene

    fun tick(ms: Long = 50) {
        currentThread()?.advance(ms)
        view.getStage().ticker.tick(ms)
        val action = scene()?.getActionClass()?.simpleName ?: "-"
        if (actions.lastOrNull() != action) actions.add(action)
    }

    /** Ticks until [done] holds or [seconds] of simulated time passed; true when it held. */
    fun runUntil(seconds: Float = 900f, done: () -> Boolean): Boolean {
        var left = (seconds * 1000).toLong()
        while (left > 0) {
            if (done()) return true
            tick()
            left -= 50
        }
        return done()
    }

    /** Runs [scene] through the controller until it ends; true when it ended by itself. */
    fun play(scene: GrandpaScene, seconds: Float = 900f): Boolean {
        controller.runScript(scene)
        return runUntil(seconds) { !scene.isRunning }
    }
}
