/*
 * Runs a winter ice-fishing scene. setupScene posts a "fishing" event, places the character and
 * the bucket, and queues the start and drilling animations. queueAnimations then keeps queuing
 * idle loops followed by a random success or fail. Once more than 180 elapsed seconds have passed,
 * it queues the finish and exit actions instead. Each PlayAnimation sets its Spine animation and
 * swaps the fish, garbage or glare attachments in onStart, then ticks track 0 in update. The
 * fishName field carries the catch chosen in onStart over to update.
 */
package app.grandpa

import action.Action
import action.DelayAction
import action.ExitAction
import action.LookAction
import spine.Actor
import character.ActorHelper
import character.CharacterScript
import display.ScaleProvider
import color.ColorTransformUtil
import color.CurveUtil
import geom.Color
import math.Interpolator
import geom.Offset
import village.SharedActions

class WinterFishingScene(controller: VillageHorseController, actor: Actor, startState: Int) :
    GrandpaScene("grandpa_winter_fishing", controller, actor, startState) {
    companion object {
        fun getFishKinds(): List<String> = fishKinds

        fun getTrashItems(): List<String> = trashItems

        private val trashItems: List<String> = listOf("banka", "boot", "cola")

        private val fishKinds: List<String> = listOf("fish_1", "fish_2", "fish_3", "gold_fish")

    }

    private var fishName: String = ""

    override fun buildScene() {
        super.buildScene()
        val bucket = Actor(getLandscapeView())
        bucket.isVisible = false
        bucket.name = "bucket"
        bucket.setFolder("grandpa")
        bucket.setAtlasName("grandpa")
        bucket.setSkeletonFiles(arrayOf("bucket.skel"))
        bucket.setDefaultAnimation("animation")
        bucket.scale = 1.0f
        // The callback adds the bucket to the landscape container only when the landscape has not
        // been disposed by the time it runs.
        bucket.onReady {
            if (!getLandscape().isDisposed) {
                getLandscape().getContainer().addChild(bucket)
            }
        }
    }

    override fun applyAttachments(action: Action) {
        getSpine().setAttachment("garbage", "")
        getSpine().setAttachment("fish", "")
        getSpine().setAttachment("fx_0003_glare_3", "")
        super.applyAttachments(action)
    }

    /**
     * Start, success and fail switch in with zero mix time, while every other transition uses the
     * base scene's mix duration.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        val freeAnimations = listOf("winter_fishing/start", "winter_fishing/success", "winter_fishing/fail")
        if (freeAnimations.contains(next)) return 0f
        return super.getMixDuration(cur, next)
    }

    override fun queueAnimations() {
        val timeUp = getElapsedSeconds() > 180f
        if (timeUp) {
            addAction(PlayAnimation("winter_fishing/finish"))
            addAction(DelayAction(2))
            addAction(ExitAction())
            addAction(SharedActions.ClearAction())
            addAction(LookAction())
        } else {
            // With repeat = 2, the loop below runs for 2, 1 and 0, queuing three idle actions.
            var repeat: Int = getRandom().nextIntBetween(1, 3)

            // The idle animation is queued repeat + 1 times
            while (repeat >= 0) {
                addAction(PlayAnimation("winter_fishing/idle"))
                repeat--
            }
            // nextInt(3) == 0 matches one of three values, so a cycle ends in a fail about one
            // time in three.
            val isFailure = getRandom().nextInt(3) == 0
            addAction(PlayAnimation(if (isFailure) "winter_fishing/fail" else "winter_fishing/success"))
        }
    }

    override fun playMusic() {
        // Cancels the "fishing" event that setupScene posts.
        getEventBus().cancel("fishing")
    }

    override val scaleFactor: Float
        get() = ScaleProvider.getScale()

    override fun setupScene() {
        getEventBus().post(ActorHelper.Event("fishing"))
        if (hasPosition(1)) spawnAt(18) else spawnDefault()
        addAction(DelayAction(40))
        addAction(CharacterScript.Pause(1))
        addAction(PlayAnimation("winter_fishing/start"))
        addAction(PlayAnimation("winter_fishing/drill_hole"))
        addAction(PlayAnimation("winter_fishing/start_2"))
        placeObject(1, 1, "bucket", null, 0F, 1F, Offset(0F, -40F))
    }

    inner class PlayAnimation(private val animationName: String) : Action() {
        override val name: String
            get() = "action($animationName)"

        override fun update(dt:Float) {
            // The lighting and glow work runs only while the success animation shows the last fish
            // kind, "gold_fish".
            if (animationName == "winter_fishing/success" && fishName == getFishKinds().last()) {
                val fps = 30f
                // 185 frames at 30 fps is about 6.17 s, and the fish and glare slot transforms are
                // set only while track 0 is below that time.
                val duration = 185f / fps
                val entry = checkNotNull(getTrackEntries()[0])
                val fishAlpha = CurveUtil.ramp(getElapsedSeconds(), 60f, 0.5f)
                // Light the fish and its glare, then add a warm glow to the character
                var tr = ColorTransformUtil.copy(getSpine().requestColorTransform())
                getLandscapeView().getLighting().applyLight(tr, actor.distanceMeters, "light")
                val color = Color(1f, 1f, 1f, fishAlpha)
                tr = ColorTransformUtil.multiply(tr, color)

                val phase = entry.trackTime
                if (phase < duration) {
                    val color2 = Color(1f, 1f, 1f, 0.75f)
                    val glareTrans = ColorTransformUtil.multiply(tr, color2)
                    getSpine().setSlotColorTransform("fish", tr, true)
                    getSpine().setSlotColorTransform("fx_0003_glare_3", glareTrans, true)
                }
                // Strength is derived from track time over the window 64/30 ≈ 2.13 s to 213/30 =
                // 7.1 s.
                val strength = Interpolator.linearStep(64f / fps, 213f / fps, phase)
                val t2 = getSpine().requestColorTransform()
                val glow = Color(1f, 0.9f, 0.3f, fishAlpha * strength * 0.5f)
                getLandscapeView().getLighting().applyLight(t2, actor.distanceMeters, "ground")
                // Adds the glow's RGB times its alpha into the first three transform entries. At
                // full fishAlpha and strength the alpha is 0.5, so red gains 0.5, green 0.45 and
                // blue 0.15.
                t2[0] += glow.toArray()[0] * glow.toArray()[3]
                t2[1] += glow.toArray()[1] * glow.toArray()[3]
                t2[2] += glow.toArray()[2] * glow.toArray()[3]
                getSpine().applyColorTransform()

            }
            // Track 0 is ticked for every animation name, and the callback runs when the animation
            // finishes.
            tickAnimation(0, dt) { onFinishAnimation(this, this@WinterFishingScene) }
        }

        private fun onFinishAnimation(action: PlayAnimation, scene: WinterFishingScene) {
            if (action.animationName == "winter_fishing/finish") {
                // After the finish animation, the bucket is placed again with the same parameters
                // setupScene uses.
                scene.placeObject(1, 1, "bucket", null, 0F, 1F, Offset(0F, -40F))

            }
        }

        override fun onStart() {
            this@WinterFishingScene.setAnimation(0, animationName, false)
            when (animationName) {
                "winter_fishing/start" -> {
                    // Hides the bucket that setupScene placed before the start animation plays.
                    hideObject("bucket")
                }

                "winter_fishing/success" -> {
                    // The catch is picked here, so update's gold-fish check reads this value for
                    // the whole success animation.
                    fishName = getFishKinds().random()
                    getSpine().setAttachment("fish", fishName)
                    if (fishName == getFishKinds().last()) {
                        getSpine().setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }

                "winter_fishing/fail" -> {
                    // A fail shows a random trash item in the garbage slot.
                    getSpine().setAttachment("garbage", getTrashItems().random())
                }
            }
        }

    }
}
