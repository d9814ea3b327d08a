/*
 * Drives a grandpa controller from the command line and watches it in simulated time. main sorts
 * the arguments into options and words, splits the words at each "+" into commands, and hands both
 * to run. run builds the landscape view, the hidden grandpa actor and its controller, then passes
 * each command to call in order. After that it advances the file's shared clock by fixed frames
 * and ticks the stage. Along the way it hands a horse-held grandpa back and prints new sounds and
 * state changes.
 */
package app.grandpa.example

import action.Action
import app.grandpa.GrandpaFishing
import app.grandpa.GrandpaIceSkating
import app.grandpa.GrandpaScene
import app.grandpa.GrandpaSwimming
import app.grandpa.VillageHorseController
import core.DebugFlags
import core.Environment
import event.EventBus
import horse.HorseScript
import landscape.LandscapeView
import script.Script
import spine.Actor
import threading.currentThread
import village.Flock
import village.VillageLook

/**
 * The landscape host's part: builds the village from the arguments, creates the controller for the
 * grandpa's actor, starts it or calls one of its public methods, and ticks the stage in simulated
 * time, printing a line whenever the scene, the action, the visibility or the clip changes.
 */
const val USAGE = "usage: <routine [minutes] | runScript fishing|goldenFish|skating|jump|duck | METHOD [ARG...]>" +
    " [+ METHOD [ARG...]]... [--season S] [--hour H] [--temp C] [--water C|none] [--clouds ID] [--precipitation]" +
    " [--thunder] [--region west|east] [--mode N] [--chickens S,S,...] [--debug] [--seed N] [--rain-at S] [--minutes M]"

/**
 * One simulated frame; the default 10 minutes take 600000 / 50 = 12000 frames.
 */
private const val FRAME_MS = 50L

fun main(args: Array<String>) {
    val options = mutableMapOf<String, String>()
    val words = mutableListOf<String>()
    var i = 0
    while (i < args.size) {
        val a = args[i]
        when {
            a in setOf("--debug", "--precipitation", "--thunder") -> options[a] = "true"
            // The ++i consumes the value, so the loop's i++ moves past it: "--hour 7 routine"
            // gives options[--hour]=7 and words=[routine].
            a.startsWith("--") && i + 1 < args.size -> options[a] = args[++i]
            // A trailing option without its value stops before anything is built or run.
            a.startsWith("--") -> return println("missing value for $a; $USAGE")
            else -> words.add(a)
        }
        i++
    }
    // "routine 5 + setMood 1" becomes [[routine, 5], [setMood, 1]]; blank segments such as a
    // doubled "+" are dropped.
    val commands = words.joinToString(" ").split("+").map { it.trim().split(" ").filter(String::isNotEmpty) }
        .filter { it.isNotEmpty() }
    if (commands.isEmpty()) return println(USAGE)
    // Catches number parse failures from the options and the command arguments; any other
    // exception propagates.
    try {
        run(commands, options)
    } catch (e: NumberFormatException) {
        println("not a number: ${e.message}; $USAGE")
    }
}

private fun run(commands: List<List<String>>, options: Map<String, String>) {
    DebugFlags.isDebug = options.containsKey("--debug")
    Environment.seed = options["--seed"]?.toLong() ?: 1L
    // Defaults are summer, noon, 22 degrees and water at 20; "--water none" gives no water
    // temperature.
    val view = LandscapeView(
        season = options["--season"] ?: "summer",
        hour = options["--hour"]?.toFloat() ?: 12f,
        temperature = options["--temp"]?.toFloat() ?: 22f,
        waterTemperature = options["--water"].let { if (it == "none") null else it?.toFloat() ?: 20f },
        clouds = options["--clouds"] ?: "clear",
        precipitation = options.containsKey("--precipitation"),
        thunder = options.containsKey("--thunder"),
        region = if (options["--region"] == "west") VillageLook.Region.WEST else VillageLook.Region.EAST,
        mode = options["--mode"]?.toInt() ?: 0
    )
    // --chickens replaces the flock's members, one per comma-separated integer.
    options["--chickens"]?.split(",")?.map { Flock.Member(it.toInt()) }
        ?.let { view.getLandscape().getChickens().members.run { clear(); addAll(it) } }
    val grandpa = Actor(view)
    grandpa.name = "grandpa"
    grandpa.isVisible = false
    view.getStage().container().addChild(grandpa)
    val controller = VillageHorseController(grandpa)
    view.eventBus.observe { how, event -> say(view, "event $how ${event.name}") }

    // Only the first command decides the mode: in routine mode the loop runs the full time,
    // otherwise it stops once the script ends.
    val routine = commands[0][0] == "routine"
    for (command in commands) {
        // Stops at the first command that fails, with no ticking; commands already run keep their
        // effects.
        if (!call(controller, grandpa, command)) return
    }
    // --minutes wins, then the routine's own number ("routine 3" gives 3 minutes, 3600 frames),
    // else 10.
    val minutes = options["--minutes"]?.toFloat() ?: commands[0].getOrNull(1)?.takeIf { routine }?.toFloat() ?: 10f
    val rainAt = options["--rain-at"]?.toFloat()
    val horse = view.getLandscape().getHorseScene().getHorse().script as HorseScript
    // -1 while the horse is not engaged.
    var engagedSince = -1L
    var last = ""
    var sounds = 0
    val played = view.getLandscape().soundManager.played
    describe(controller.getScript2(), grandpa).let { last = withoutPosition(it); say(view, it) }
    while (clock < minutes * 60_000) {
        clock += FRAME_MS
        // The thread's timers advance before the stage ticks, so delayed callbacks due in this
        // frame run first.
        currentThread()?.advance(FRAME_MS)
        view.getStage().ticker.tick(FRAME_MS)
        // Rain fires once, at the frame whose clock equals the rain time rounded down to a whole
        // frame: --rain-at 2.37 gives 2370 ms, so rain fires at 2350.
        if (rainAt != null && clock == (rainAt * 1000).toLong() / FRAME_MS * FRAME_MS) {
            view.eventBus.post(EventBus.Event("rain"))
        }
        // The horse's part: an engaged horse gives the grandpa back after 30 s.
        if (horse.isEngaged()) {
            if (engagedSince < 0) {
                engagedSince = clock
                say(view, "horse engaged")
            } else if (clock - engagedSince >= 30_000) {
                horse.disengage()
                engagedSince = -1
                say(view, "horse gives the grandpa back")
                controller.updateRoutine()
            }
        }
        // Prints each newly played sound once, in order; sounds counts those already printed.
        while (sounds < played.size) say(view, "sound ${played[sounds++]}")
        val line = describe(controller.getScript2(), grandpa)
        if (withoutPosition(line) != last) {
            last = withoutPosition(line)
            say(view, line)
        }
        // A null or stopped script ends a non-routine run early.
        if (!routine && controller.getScript2()?.isRunning != true) return say(view, "nothing runs any more")
    }
}

/**
 * Milliseconds of simulated time, read by say for its timestamp.
 */
private var clock = 0L

private fun say(view: LandscapeView, text: String) {
    // 1250 ms prints as "   1.25s  text".
    println("%7.2fs  %s".format(clock / 1000f, text))
}

/** A line is printed when it changes in anything but the position. */
private fun withoutPosition(line: String) = line.substringBefore(" x=") + line.substringAfter(" z=").substringAfter(" ")

private fun describe(script: Script?, grandpa: Actor): String {
    val scene = script?.javaClass?.simpleName ?: "none"
    // GrandpaScene reports Action itself when no action is current, which shows as "-".
    val action = (script as? GrandpaScene)?.getActionClass()?.takeIf { it != Action::class }?.simpleName ?: "-"
    val clip = grandpa.getSpine().state.getCurrent(0)?.animationName ?: "-"
    val shown = if (grandpa.isVisible) "visible" else "hidden"
    // withoutPosition cuts at " x=" and after the word following " z=", so this format must keep
    // both tokens in this order.
    return "$scene  action=$action  x=%.0f z=%.0f  $shown  clip=$clip".format(grandpa.worldX, grandpa.worldZ)
}

/** Runs one command; false, with the usage printed, when it can't. */
private fun call(controller: VillageHorseController, grandpa: Actor, command: List<String>): Boolean {
    val name = command[0]
    val args = command.drop(1)
    when (name) {
        "routine" -> controller.start()
        "runScript" -> controller.runScript(
            when (args.getOrNull(0)) {
                "fishing", "goldenFish" -> GrandpaFishing(controller, grandpa, 0).also {
                    // goldenFish is the fishing scene with its catch type set.
                    if (args[0] == "goldenFish") it.setCatchType("goldenFish")
                }
                "skating", "jump" -> GrandpaIceSkating(controller, grandpa, controller.getNeeds()).also {
                    // jump is the skating scene with its current action set to jump.
                    if (args[0] == "jump") it.setCurrentAction("jump")
                }
                "duck" -> GrandpaSwimming(controller, grandpa, true, controller.getNeeds())
                else -> return false.also { println("runScript takes fishing, goldenFish, skating, jump or duck; $USAGE") }
            }
        )
        "runIfAllowed" -> println("-> " + controller.runIfAllowed(grandpa, args.getOrElse(0) { "0" }.toInt()) {})
        "runIfAllowedWithCallback" -> println("-> " + controller.runIfAllowedWithCallback(args.getOrElse(0) { "0" }.toInt()) {})
        else -> {
            // Any other name is looked up by reflection among the controller's public methods by
            // name and argument count; with overloads of equal arity the first found is taken.
            val method = controller.javaClass.methods.firstOrNull { it.name == name && it.parameterCount == args.size }
                ?: return false.also { println("no method $name with ${args.size} argument(s); $USAGE") }
            val values = method.parameterTypes.mapIndexed { k, type ->
                when (type) {
                    Int::class.javaPrimitiveType -> args[k].toInt()
                    // Only exactly "true" or "false" is accepted.
                    Boolean::class.javaPrimitiveType -> args[k].toBooleanStrictOrNull()
                        ?: return false.also { println("not true or false: ${args[k]}; $USAGE") }
                    Float::class.javaPrimitiveType -> args[k].toFloat()
                    else -> args[k].takeIf { it != "null" }
                }
            }
            val result = method.invoke(controller, *values.toTypedArray())
            // Void methods print nothing.
            if (method.returnType != Void.TYPE) println("-> $name: ${describeResult(result)}")
        }
    }
    return true
}

/**
 * null falls to the last branch and prints "null"; a Pair shows its first value and the class of
 * its second.
 */
private fun describeResult(result: Any?): String = when (result) {
    is Pair<*, *> -> "(${result.first}, ${result.second?.javaClass?.simpleName})"
    is mood.Mood -> "energy=${result.getLevel()} progress=${result.getProgress()} phase=${result.getPhase()}"
    is Script -> result.javaClass.simpleName
    else -> result.toString()
}
