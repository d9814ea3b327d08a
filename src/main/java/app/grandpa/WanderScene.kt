/*
 * Lets grandpa wander between day or night points and play short mini-scene animations, then leave
 * once elapsed time passes 90. A "rain" event, subscribed on entry and dropped on detach,
 * interrupts the current action and queues rain start, a delay, rain stop and the exit sequence.
 * Mood decides the chance of the sweat animation, and mood energy sets the playback speed of every
 * phrase animation.
 */
package app.grandpa

import action.DelayAction
import action.ExitAction
import action.LookAction
import action.PlayAnimation
import village.SharedActions.ClearAction
import mood.Mood
import event.EventBus.Event
import event.EventBus.EventListener
import spine.Actor
import rand.NonRepeatingRandom

class WanderScene(controller: VillageHorseController, actor: Actor, private val mood: Mood, startState: Int = 0) : GrandpaScene("grandpa_wander", controller, actor, startState), EventListener<Any> {
    override fun onAttach() {
        super.onAttach()
        setupBehaviors()
    }

    override fun resolveAnimation(walkAnim: String, isAction: Boolean): String {
        if (walkAnim in phrases && isAction) {
            return "rotation/0"
        } else {
            return super.resolveAnimation(walkAnim, isAction)
        }
    }

    fun onRain(event: Event) {
        when (event.`type`()) {
            "rain" -> {
                // ClearAction and LookAction close every exit sequence queued here, so rain
                // arriving then leaves the departure untouched.
                if (currentActionClass() in listOf(ClearAction::class, LookAction::class)) {
                    return
                }
                stopCurrentAction()
                addAction(RainStartAction())
                addAction(DelayAction(2))
                addAction(RainStopAction())
                addAction(ExitAction())
                addAction(ClearAction())
                addAction(LookAction())
            }
        }
    }

    override fun onIdle() {
        // Past 90 elapsed time the scene stops wandering and queues its exit instead of another
        // round.
        if (elapsedTime() > 90) {
            addAction(DelayAction(2))
            addAction(ExitAction())
            addAction(ClearAction())
            addAction(LookAction())
        } else {
            addAction(DelayAction(points))
            // A nextFloat above 0.7 gives roughly a 30% chance of the sweat animation before the
            // round, and the same chance again after it.
            if (mood.isHappy() && environment().nextFloat() > 0.7f) {
                addAction(PlayAnimation(phrases[7]))
            }
            repeat(environment().nextInt(2, 5)) {

                addAction(PlayAnimation(phrases[random.nextInt(7)]))
            }
            if (mood.isHappy() && environment().nextFloat() > 0.7f) {
                addAction(PlayAnimation(phrases[7]))
            }

        }
    }

    override fun onDetach() {
        super.onDetach()
        eventBus().unsubscribe(this)
    }


    override fun onEvent(event: Any) {
        // Only "rain" is subscribed, so every event reaching here is cast to Event and passed to
        // onRain.
        onRain(event as Event)
    }

    private val random = NonRepeatingRandom(2)
    override fun enter() {
        // points is lateinit and set only here, so enter must run before onIdle reads it.
        points = when {
            environment().isDay() -> arrayOf(8, 9, 34, 2, 3, 18)
            else -> arrayOf(1, 23, 0, 5)
        }
        if (hasFlag(1)) {
            walkToPoint(points.random())
        } else {
            enterIdle()
            if (mood.isTired() && !hasActiveAction()) {
                addAction(PauseAction())
            }
        }
        // The base enter runs only after this scene has queued its own first actions.
        super.enter()
        // Subscribes on every enter; the only unsubscribe is in onDetach.
        eventBus().subscribe("rain", this)
    }

    override fun onUpdate(deltaMs: Long) {
        // linear from 0.7 at no energy down to 0.5 at full energy
        walkSpeed = (0.5f - 0.7f) * mood.energy() + 0.7f
        super.onUpdate(deltaMs)
    }

    private var walkSpeed = 1f

    private val phrases = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat",
    )

    init {
        speedFactor = 0.65f
    }

    private lateinit var points: Array<Int>

    override fun getNamedSpeed(index: Int, name: String): Float {
        // Only phrase animations take walkSpeed; for energy 0.5 that is (0.5 - 0.7) * 0.5 + 0.7 =
        // 0.6.
        return if (name in phrases) walkSpeed else super.getNamedSpeed(index, name)
    }
}
