/*
 * Runs a shaman routine for the grandpa scene. It builds a hidden drum actor, gives its own clips
 * a fixed playback scale, and queues move and animation actions when it rains. performRainAction
 * picks a route between spine points and moves the actor part of the way. It then queues the
 * shaman clips, tweens the drum and listens for "rain" events. onEvent hands those events to
 * onRain, which cuts the routine short. The bus listener is added in subscribeEvents and removed
 * in dispose.
 */
package app.grandpa

import action.DelayAction
import action.ExitAction
import action.LookAction
import action.MoveBy
import action.PlayAnimation
import event.EventBus
import geom.Offset
import mood.Mood
import spine.Actor
import village.SharedActions.ClearAction

class GrandpaShaman(controller: VillageHorseController, actor: Actor, private val mood: Mood, startState: Int = 0) :
    GrandpaScene("grandpa_shaman", controller, actor, startState), EventBus.EventListener<EventBus.Event> {

    /**
     * Computed once at construction; a zero duration gives Infinity under float division.
     */
    private val inverseScale = 1.0f / getDuration()
    /**
     * Callers pick clips by index (0 start, 1 finish, 2 idle, 3 dance, 4 jump), so reordering
     * changes what every queued PlayAnimation plays.
     */
    private val animations = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")

    override fun setupActor() {
        super.setupActor()
        val buben = Actor(getActorContext())
        buben.isVisible = false
        buben.name = "buben"
        buben.setTextureFolder(FOLDER)
        buben.setAnimationFolder(FOLDER)
        buben.setSkeletons(arrayOf("buben.skel"))
        buben.setDefaultAnimation("animation")
        buben.scale = 1.0f

        // Attach the drum to the stage root once it is ready
        buben.onAttach { _: Actor ->
            val stage = stage()
            // The attach callback may fire after the stage is torn down, so the drum is added only
            // to a live stage.
            if (!stage.disposed) {
                stage.getRootGroup().addChild(buben)
            }
        }
    }

    /**
     * For the shaman's own clips, a flipped walk maps to "rotation/0" and an unflipped one to
     * null; other names use the base mapping.
     */
    override fun mapWalkAnimation(walkAnim: String, flip: Boolean) = if (animations.contains(walkAnim)) {
        if (flip) "rotation/0" else null
    } else {
        super.mapWalkAnimation(walkAnim, flip)
    }

    fun onRain(event: EventBus.Event) {
        if (event.name == "rain") {
            // Reacts only while the first simple action is one of the shaman clips.
            if (!animations.contains(pickSimpleAction()[0])) {
                return
            }
            // Clears the queued routine so the finish and jump play at once.
            cancelActions()
            runAction(PlayAnimation(animations[1]))
            runAction(PlayAnimation(animations[4]))
            runAction(DelayAction(2))
            runAction(ExitAction())
            runAction(ClearAction())
            runAction(LookAction())
            mood.add(0.5f)
        }
    }

    override fun scheduleIdle() {
        runAction(PlayAnimation(animations[1]))
        runAction(DelayAction(2))
        runAction(ExitAction())
        runAction(ClearAction())
        runAction(LookAction())
    }

   override fun subscribeEvents() {
        super.subscribeEvents()
        getEventBus().registerListener(this)
    }

    override fun dispose() {
        super.dispose()
        getEventBus().removeListener(this)
    }

    override fun performRainAction() {
        // Randomly pick a start/target point pair
        val route = mapOf(2 to 0, 3 to 1).entries.random()
        val delta = 0.4f + getSpineMood().getValue() * 0.2f;
        val span = getSpinePoints().pointAt(route.value).position() - getSpinePoints().pointAt(route.key).position()
        // For example, a mood value of 0.5 gives delta 0.5, so a span with x of 100 yields
        // offset.x of 50.
        val offset = span * delta
        if (isPlaying(1)) {
            moveTo(route.value, offset.x)
        } else {
            resetActor()
            if (mood.isLow() && !isMoving()) {
                runAction(PauseAction())
            }
            // The route to point 1 first moves to point 3.
            if (route.value == 1) {
                runAction(MoveBy(3, MoveBy.MoveMode.MOVE))
            }

            val move = MoveBy(route.value, MoveBy.MoveMode.MOVE_OFFSET)
            move.setDelta(offset.x)
            runAction(move)
        }
        runAction(PlayAnimation(animations[0]))
        runAction(PlayAnimation(animations[2]))
        runAction(PlayAnimation(animations[3]))
        if (getSpineMood().isActive()) {
            runAction(PlayAnimation(animations[2]))
        }
        setFlipped(true)
        startTween(1, 0, "buben", null, 0.0f, 1.0f,
            Offset(0.0f, -25.0f))
        super.performRainAction()
        getEventBus().listenTo("rain", this)
    }

    override fun onEvent(event: EventBus.Event) {
        onRain(event)
    }
    /**
     * Any name in animations gets inverseScale regardless of index.
     */
    override fun getAnimationScale(index: Int, name: String): Float {
        for (animation in animations) {
            if (animation == name) {
                return inverseScale
            }
        }
        return super.getAnimationScale(index, name)
    }

    companion object {
        private const val FOLDER = "grandpa"
    }
}
