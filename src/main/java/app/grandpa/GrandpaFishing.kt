/*
 * Runs a fishing scene: grandpa walks to spot 18, or teleports there, and casts, and each idle
 * then picks a random sleep, failed catch or successful catch until 180 seconds pass and he packs
 * up and leaves. A catch type of "goldenFish", set through setCatchType before onStart, skips the
 * walk and the cast and starts with a success that forces a gold fish once. FishingSuccessAction
 * picks fishType in activate and reads it every update to drive pulsing slot colours, glare and a
 * ground glow. startAction hides the fish and garbage slots and resets the glare attachments
 * whenever needsReset reports it.
 */
package app.grandpa

import action.Action
import action.ExitAction
import action.LookAction
import action.MoveBy
import action.PlayAnimation
import spine.Actor
import color.ColorTransformUtil
import color.CurveUtil
import display.ScaleProvider
import geom.Color
import math.Interpolator
import rs.lib.mp.spine.SpineTrackEntry
import scene.SceneHelper
import util.Counter
import util.randomInt
import kotlin.random.Random
import village.SharedActions

class GrandpaFishing internal constructor(controller: VillageHorseController, actor: Actor, startState: Int) : GrandpaScene("grandpa_fishing", controller, actor, startState) {
    private var catchType: String? = null

    companion object {
        private val garbageItems: List<String> = listOf("garbage", "garbage2")
        private val trashItems: List<String> = listOf("banka", "boot", "cola")
        private val fishItems: List<String> = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }

    /**
     * Ensures the forced gold fish is given only on the first success of this scene.
     */
    private var goldFishCaught: Boolean = false

    private val counter = Counter(1)
    /**
     * These mirror the last alpha sent to the slot transforms.
     */
    private var fishAlpha: Float = 1.0f
    private var garbageAlpha: Float = 1.0f
    private var fishType: String = ""

    init {
        setDirection(2)
        setSkin("fisherman")
        actor.setLayer(2)
        setScale(1.0f)
    }

    override fun onDispose() {
        eventBus().finish("fishing")
    }

    /**
     * The "fishing" event is finished in onDispose.
     */
    override fun onStart() {
        eventBus().post(ScriptEvent("fishing"))
        // A golden catch also teleports, so the special success plays right at the spot.
        if (hasFlag(1) || this.catchType == "goldenFish") {
            teleport(18)
        } else {
            walkIn()
            enqueueAction(MoveBy(3, MoveBy.MoveMode.MOVE))
            enqueueAction(MoveBy(18, MoveBy.MoveMode.MOVE))
        }
        if (this.catchType == "goldenFish") {
            enqueueAction(FishingSuccessAction())
        } else {
            enqueueAction(StartFishingAction())
        }
    }

    override fun onIdle() {
        // After 180 s he stops, moves to 2 and exits, and the clear and look actions follow after
        // the 4 s delay.
        if (elapsedTime() > 180.0f) {
            enqueueAction(StopFishingAction())
            enqueueAction(MoveBy(2, MoveBy.MoveMode.MOVE))
            enqueueAction(ExitAction())
            setDelay(4.0f)
            enqueueAction(SharedActions.ClearAction())
            enqueueAction(LookAction())
            return
        }

        // This draw is independent, so an idle animation may precede any outcome.
        if (Random.nextFloat() < 0.8f) {
            enqueueAction(FishingIdleAction())
        }

        // Each branch draws again, giving sleep 20%, fail 0.8 × 0.3 = 24% and success 56%.
        if (Random.nextFloat() < 0.2f) {
            sleepSequence()
        } else if (Random.nextFloat() < 0.3f) {
            enqueueAction(FishingFailAction())
        } else {
            enqueueAction(FishingSuccessAction())
        }
    }

    private fun sleepSequence() {
        // The callbacks sit in the queue, so the sleep event is posted only when the queue reaches
        // the start animation and finished after the last sleep loop.
        enqueueCallback { beginSleep() }
        enqueueAnimation("fishing_sleep_start")
        // Sets how many separate snore-and-idle actions fill the nap.
        val loops = randomInt(5, 8)
        for (i in 0 until loops) {
            enqueueAction(FishingSleepIdleAction())
        }
        enqueueCallback { endSleep() }
        enqueueAnimation("fishing_sleep_end")
    }

    private fun beginSleep() {
        eventBus().post(ScriptEvent("fishing_sleep"))
    }

    private fun endSleep() {
        eventBus().finish("fishing_sleep")
    }

    override fun mixDuration(cur: String, next: String): Float {
        // A 0.9 s blend goes into the cast and from packing up into walking, while the fail
        // animation cuts in directly.
        if (next == "fishing_start") {
            return 0.9f
        }
        if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        }
        if (next == "fishing_fail") {
            return 0.0f
        }
        return super.mixDuration(cur, next)
    }

    private fun setFishAlpha(alpha: Float) {
        this.fishAlpha = alpha
        // The first three entries stay at 1 and the last four at 0, so only the fourth entry
        // varies.
        spineObject().setSlotColorTransform("fish", floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f))
    }

    private fun setGarbageAlpha(alpha: Float) {
        this.garbageAlpha = alpha
        // Both garbage slots share the same alpha.
        for (slotName in garbageItems) {
            spineObject().setSlotColorTransform(
                slotName,
                floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f)
            )
        }
    }

    public override fun startAction(v: Action) {
        // Runs before every action starts, so leftover catch visuals from the previous action are
        // removed first.
        if (needsReset()) {
            setFishAlpha(0.0f)
            setGarbageAlpha(0.0f)
            spineObject().setAttachment("glare", "")
            spineObject().setAttachment("glare_in_bucket", "")
        }
        super.startAction(v)
    }

    inner class FishingFailAction : PlayAnimation("fishing_fail") {
        override val actionName: String = "fishingFail"
        override fun activate() {
            super.activate()
            // The trash item for the garbage slots; the fish that FishingSuccessAction reads stays.
            val trash = trashItems.random()
            for (slotName in garbageItems) {
                spineObject().setAttachment(slotName, trash)
            }
            setGarbageAlpha(1.0f)
            setGarbageAlpha(-1.0f)
        }
    }

    /**
     * The fish drawn in activate stays in fishType for update and for later actions.
     */
    inner class FishingSuccessAction : Action() {
        override val actionName: String = "fishingSuccess"
        override fun onFinish() {
            super.onFinish()
            eventBus().finish("fishing_success")
        }

        override fun update(dt: Float) {
            if (fishType == "gold_fish") {
                val fps = 30
                // The frame counts at 30 fps give 293/30 ≈ 9.77 s on the rod, a glow appearing
                // from 6.4 s and a glow disappearing at about 14.97 s.
                val animationLength = 293 / fps.toFloat()
                val appearStart = 192 / fps.toFloat()
                val disappearStart = 449 / fps.toFloat()
                val currentTrack: SpineTrackEntry = checkNotNull(trackEntries()[0])

                // The pulse and the scene lighting are combined into one transform, which tints
                // the fish and glare slots.
                val color = CurveUtil.pulse(elapsedTime(), 60.0f, 0.5f)
                var ct = ColorTransformUtil.copy(spineObject().requestColorTransform())
                stage().light().applyLight(ct, this@GrandpaFishing.actor.distanceMeters, "light")
                ct = ColorTransformUtil.tint(ct, Color(1.0f, 1.0f, 1.0f, color))
                val time = currentTrack.trackTime

                var glareAlpha = 0.75f
                // While the fish is on the rod, the glare stays at 0.75 and the bucket versions
                // are hidden.
                if (time < animationLength) {

                    val glareCt = ColorTransformUtil.tint(ct, Color(1.0f, 1.0f, 1.0f, glareAlpha))
                    spineObject().setSlotColorTransform("fish", ct, true)
                    spineObject().setSlotColorTransform("glare", glareCt, true)
                    spineObject().setSlotColorTransform(
                        "glare_in_bucket",
                        ColorTransformUtil.alphaTransform(0.0f)
                    )
                    spineObject().setSlotColorTransform("fish_in_bucket", ColorTransformUtil.alphaTransform(-1.0f))
                } else {
                    // After 9.77 s the fish moves to the bucket slot, and the bucket glare fades
                    // by inverseLerp over the rest of the track, scaled by 0.75.
                    glareAlpha = Interpolator.inverseLerp(time, currentTrack.trackDuration, animationLength)
                    glareAlpha *= 0.75f
                    val glareCt = ColorTransformUtil.tint(ct, Color(1.0f, 1.0f, 1.0f, glareAlpha))
                    spineObject().setSlotColorTransform("fish_in_bucket", ct, true)
                    spineObject().setSlotColorTransform("glare", ColorTransformUtil.alphaTransform(0.0f))
                    spineObject().setSlotColorTransform("glare_in_bucket", glareCt, true)
                    fishAlpha = -1.0f
                    setFishAlpha(fishAlpha)
                }

                // Skipped at low quality; smoothStep between 6.4 s and 14.97 s ramps the ground
                // glow.
                if (!ScaleProvider.isLowQuality) {
                    // Golden glow on the ground around the fish
                    val lightOnGroundAlpha = Interpolator.smoothStep(appearStart, disappearStart, time)
                    val ct2 = spineObject().requestColorTransform()
                    val color2 = Color(1.0f, 0.9f, 0.3f, color * lightOnGroundAlpha * 0.5f)
                    stage().light().applyLight(ct2, this@GrandpaFishing.actor.distanceMeters, "ground")
                    // Each red, green and blue entry is raised by the glow colour times its alpha,
                    // and the result is then applied.
                    ct2[0] =
                        ct2[0] + color2.rgba()[0] * color2.rgba()[3]
                    ct2[1] =
                        ct2[1] + color2.rgba()[1] * color2.rgba()[3]
                    ct2[2] =
                        ct2[2] + color2.rgba()[2] * color2.rgba()[3]
                    spineObject().applyColorTransform()
                }
            } else {
                // Ordinary fish get no glare and no bucket fish.
                spineObject().setSlotColorTransform("glare", ColorTransformUtil.alphaTransform(0.0f), true)
                spineObject().setSlotColorTransform("glare_in_bucket", ColorTransformUtil.alphaTransform(0.0f))
                spineObject().setSlotColorTransform("fish_in_bucket", ColorTransformUtil.alphaTransform(-1.0f))
            }
            updateTrack(0, dt)
        }

        override fun activate() {
            eventBus().post(ScriptEvent("fishing_success"))
            val trackEntry = startAnimation(0, "fishing_success", false, false)
            fishType = fishItems.random()
            // Only the first success of a golden catch is forced, and it jumps in to 110/30 ≈ 3.67
            // s of the animation.
            if (getCatchType() == "goldenFish" && !goldFishCaught) {
                fishType = "gold_fish"
                goldFishCaught = true
                val fps = 30
                val startTime = 110 / fps.toFloat()
                checkNotNull(trackEntry)
                trackEntry.trackTime = startTime
            }
            spineObject().setAttachment("fish", fishType)
            if (fishType == "gold_fish") {
                // Both glare slots use the same attachment for a gold fish and are reset for any
                // other.
                spineObject().setAttachment("glare", "fx_0003_glare_1")
                spineObject().setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spineObject().setAttachment("glare", "")
                spineObject().setAttachment("glare_in_bucket", "")
            }
            setFishAlpha(1.0f)
            setFishAlpha(-1.0f)
        }
    }

    inner class StopFishingAction : PlayAnimation("fishing_finish") {
        override val actionName: String = "stopFishing"
        override fun update(dt: Float) {
            // finishFishing is handed to advanceTrack and turns him back to direction 1.
            advanceTrack(0, dt) { finishFishing() }
        }

        private fun finishFishing() {
            setDirection(1)
            updateDirection()
        }

        override fun activate() {
            // He faces direction 2 before packing up, as in StartFishingAction.
            setDirection(2)
            updateDirection()
            super.activate()
        }
    }

    inner class FishingSleepIdleAction : PlayAnimation("fishing_sleep_idle") {
        override val actionName: String = "fishing_sleep_idle"
        override fun activate() {
            // The snore is played before each sleep loop starts.
            playSound("snore.ogg")
            super.activate()
        }
    }

    inner class FishingIdleAction : PlayAnimation("fishing_idle") {
        override val actionName: String = "fishing_idle"
    }

    inner class StartFishingAction : PlayAnimation("fishing_start") {
        override val actionName: String = "startFishing"
        override fun activate() {
            setDirection(2)
            updateDirection()
            super.activate()
        }
    }

    /**
     * It must be called before onStart, which reads catchType to choose the teleport and the first
     * action.
     */
    fun setCatchType(catchType: String?) {
        this.catchType = catchType
    }

    fun getCatchType(): String? {
        return this.catchType
    }

    /**
     * The walk speed follows the current display scale.
     */
    public override val walkSpeedMps: Float
        get() = ScaleProvider.scale()

}
