/*
 * Plans a woodcutting routine: the actor is placed at the third marker's anchor, walks or waits,
 * then runs a mood-shaped random series of chops, a finish, firewood collection, sleep, a move and
 * an exit. createActor builds a hidden firewood actor and adds it to the stage root when it is
 * ready. attach registers the listener and attaches that actor, and CollectAction later binds it
 * as a prop. A rain event removes the queued play-animation actions. After every animation change,
 * each color slot is retinted.
 */
package app.grandpa

import action.Action
import action.DelayAction
import action.ExitAction
import action.LookAction
import action.MoveBy
import action.PlayAnimation
import mood.Mood
import color.tint
import spine.Actor
import event.EventBus
import geom.Offset
import rng.RandomSource
import rs.lib.mp.spine.SpineTrackEntry
import scene.SceneHelper
import kotlin.math.sqrt
import kotlin.random.Random
import village.SharedActions

class WoodcutterScene(
    controller: VillageHorseController,
    actor: Actor,
    private val mood: Mood,
    startState: Int = 0
) : GrandpaScene("grandpa_woodcutter", controller, actor, startState), EventBus.EventListener<Any> {

    private val anims = arrayOf(
        "woodcutter/choop_wood_start",
        "woodcutter/choop_wood_finish",
        "woodcutter/choop_sweat",
    )

    /**
     * The inverse of speedFactor, so factor 2 gives half-speed chopping. choop_wood_fail_2 is not
     * in the list below and keeps the base speed.
     */
    private var chopSpeed = 1f / speedFactor()

    override fun getSpeedScale(trackIndex: Int, animName: String): Float {
        when (animName) {
            "woodcutter/choop_wood",
            "woodcutter/choop_wood_fail",
            "woodcutter/choop_wood_collect" -> return chopSpeed
        }
        return super.getSpeedScale(trackIndex, animName)
    }

    override fun createActor() {
        super.createActor()

        val firewood = Actor(assetContext())
        firewood.isVisible = false
        firewood.name = "firewood"
        firewood.setAtlas("grandpa")
        firewood.setSkin("grandpa")
        firewood.setSkeletonFiles(arrayOf("firewood.skel"))
        firewood.setAnimationName("animation")
        firewood.scale = 1f

        firewood.onReady {
            val currentStage = stage
            // If the stage was disposed before the skeleton is ready, the firewood is never added.
            if (!currentStage.isDisposed) {
                currentStage.root.addChild(firewood)
            }
        }
    }

    override fun dispose() {
        super.dispose()
        eventBus.removeListener(this)
    }

    override fun attach() {
        super.attach()
        eventBus.addListener(this)
        attachActor("firewood")
    }

    override fun planActions() {
        val marker = markers()[2]
        val anchor = marker.anchor()
        // Anchor coords hold x at index 0 and z at index 1; z is pushed 2 units further.
        actor.worldX = anchor.coords()[0]
        actor.worldZ = anchor.coords()[1] + 2f
        actor.isVisible = false

        // With track 1 present the actor walks for 35. Otherwise the pose is reset, a tired, idle
        // grandpa pauses, and a 35 delay follows.
        if (hasTrack(1)) {
            // already have track
            walkTo(35)
        } else {
            resetPose()
            if (mood.tired()) {
                if (!isBusy()) {
                    addAction(GrandpaScene.PauseAction())
                }
            }
            addAction(DelayAction(35))
        }

        addAction(PlayAnimation(anims[0]))

        val random = Random(RandomSource.current())
        // Intensity 0.25 gives 4.5, truncated to 4 and raised to the floor of 8; intensity 1 gives
        // 18.
        val repeats = (18 * mood.intensity).toInt().coerceAtLeast(8)

        for (i in 0 until repeats) {
            // Draws 0 to 4: two of five outcomes are fail variants, and three are a real chop.
            // After a real chop, phase 1 always idles, phase 2 idles a third of the time, and
            // other phases never idle.
            when (random.nextInt(0, 5)) {
                0 -> addAction(ChopAnimation("woodcutter/choop_wood_fail", "chop_fail.ogg"))
                1 -> addAction(ChopAnimation("woodcutter/choop_wood_fail_2", "chop_fail.ogg"))
                else -> {
                    addAction(ChopAnimation("woodcutter/choop_wood", "chop.ogg"))
                    if (mood.getPhase() == 1) {
                        addAction(PlayAnimation("woodcutter/choop_wood_idle"))
                    } else if (mood.getPhase() == 2) {
                        if (random.nextFloat() < 0.33f) {
                            addAction(PlayAnimation("woodcutter/choop_wood_idle"))
                        }
                    }
                }
            }

            // Sweat chance is 0.5·√(1−intensity): intensity 0 gives 0.5, 0.75 gives 0.25, and 1
            // gives 0.
            val chance = sqrt((1f - mood.intensity).toDouble()).toFloat() * 0.5f
            if (random.nextFloat() < chance) {
                addAction(PlayAnimation(anims[2]))
            }
        }

        addAction(PlayAnimation(anims[1]))
        addAction(CollectAction())
        addAction(SceneHelper.SleepAction(2))
        addAction(DelayAction(2))
        addAction(MoveBy(2, MoveBy.MoveMode.MOVE))
        addAction(ExitAction())
        addAction(SharedActions.ClearAction())
        addAction(LookAction())

        eventBus.subscribe("rain", this)
    }

    override fun onEvent(event: Any) {
        onRainEvent(event as EventBus.Event)
    }

    override fun resolveWalkAnim(walkAnim: String, flag: Boolean): String {
        // The finish and collect animations use "rotation/0" instead of the base walk animation.
        if (walkAnim == anims[1] || walkAnim == "woodcutter/choop_wood_collect") {
            return "rotation/0"
        }
        return super.resolveWalkAnim(walkAnim, flag)
    }

    // When rain starts, the pending chopping and idle animations are dropped
    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            // ChopAnimation extends PlayAnimation, so the first test covers both. CollectAction
            // and the actions after it stay queued.
            removeActionsIf { it is PlayAnimation || it is ChopAnimation }
        }
    }

    override fun setAnimation(
        trackIndex: Int,
        animName: String,
        loop: Boolean,
        holdPrevious: Boolean,
        immediate: Boolean,
        delaySec: Float,
        offsetSec: Float
    ): SpineTrackEntry? {
        val entry = super.setAnimation(trackIndex, animName, loop, holdPrevious, immediate, delaySec, offsetSec)
        // Brightness is 1 only for animPrefix + "/0" and -1 for everything else. It is applied
        // after the base call, so it overrides any slot colors set there.
        val bright = if (animName == animPrefix + "/0") 1f else -1f
        for (slotId in GrandpaScene.ColorSlots.names()) {
            spineObject.setSlotColorTransform(slotId, tint(bright))
        }
        return entry
    }

    /**
     * Plays its clip once on track 0 without calling the base start. It queues its sound at each
     * "snd" key in the clip.
     */
    inner class ChopAnimation(
        private val animationName: String,
        private val soundName: String
    ) : PlayAnimation(animationName) {

        override fun start() {
            val entry = this@WoodcutterScene.playAnimationOn(0, animationName, false)
            entry?.setListener { _, eventType, _, eventName ->
                if (eventType == 5 && "snd" == eventName) {
                    this@WoodcutterScene.queueCommand(this@WoodcutterScene.createSound(soundName))
                }
            }
        }
    }

    inner class CollectAction : Action() {
        override fun getLabel(): String = name

        override fun start() {
            this@WoodcutterScene.playAnimationOn(0, "woodcutter/choop_wood_collect", false)
        }

        override fun update(dt: Float) {
            // start only begins the collect clip; the firewood attach goes through schedule from
            // each update.
            schedule(0, dt) { collectFirewood(this@WoodcutterScene) }
        }

        private fun collectFirewood(scene: WoodcutterScene) {
            // Binds the firewood actor with offsets (0) and (-10, -91) and the other fixed values
            // shown.
            scene.attachProp(
                0,
                2,
                "firewood",
                null,
                0.0f,
                1.0f,
                Offset(0.0f),
                Offset(-10.0f, -91.0f),
                0.5f
            )
        }

        override val name = "collect"
    }

    companion object {
    }
}
