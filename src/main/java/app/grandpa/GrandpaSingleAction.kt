/*
 * GrandpaSingleAction stages one short grandpa appearance, chosen by variant as an index from 0 to
 * 5 into a fixed list of action classes. The fist, gun, peep-out and candle variants queue a
 * single DoorAction. That action shows the actor beside the house door, plays his clip with a
 * matching door animation and hides him at node 2 once the clip ends. Variants 1 and 2 feed the
 * chickens: he walks the graph path to node 20, feeds, walks back, exits and is cleared.
 * populateQueue adds nothing, so updateFrame queues all the actions and always ends with
 * LookAction.
 */
package app.grandpa

import action.Action
import action.ActionFactory
import action.ExitAction
import action.Finish
import action.LookAction
import action.MoveBy
import village.SharedActions
import village.VillageLandscape
import color.ColorTransformUtil
import color.CurveUtil
import geom.Color
import math.Interpolator
import geom.Vec3
import kotlin.random.Random
import kotlin.reflect.KClass
import spine.Actor

class GrandpaSingleAction(controller: VillageHorseController, actor: Actor, private val variant: Int, startState: Int = 0) : GrandpaScene("grandpa_single_action", controller, actor, startState) {
    /**
     * Reset in FeedChickenAction.start and cleared after the first feed, so each run of that
     * action feeds the chickens once.
     */
    private var feedPending = true
    private val actionFactory = ActionFactory()

    /**
     * Indexes 0, 1, 3, 4 and 5 name clips played by the actions; every entry also gets rotation/0
     * from getRotationAnim.
     */
    private val doorAnims = arrayOf<String>("mini_scene/shake_ones_fist", "feed_chicken", "schaman",
            "mini_scene/go_out_with_a_gun", "mini_scene/peep_out", "mini_scene/peep_out_candle")

    init {
        // create only builds classes registered here, and each lambda returns a new instance bound
        // to this scene.
        this.actionFactory.register(ShakeFistAction::class) { ShakeFistAction() }
        this.actionFactory.register(FeedChickenAction::class) { FeedChickenAction() }
        this.actionFactory.register(GunAction::class) { GunAction() }
        this.actionFactory.register(PeepOutAction::class) { PeepOutAction() }
        this.actionFactory.register(PeepOutCandleAction::class) { PeepOutCandleAction() }
    }

    override fun getRotationAnim(walkAnim: String, z: Boolean): String {
        for (anim in this.doorAnims) {
            if (walkAnim == anim) return "rotation/0"
        }
        return super.getRotationAnim(walkAnim, z)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Door clips at indexes 0, 3, 4 and 5 start with no blend, while feed_chicken and schaman
        // use the base timing.
        return if (next == this.doorAnims[0] || next == this.doorAnims[3] || next == this.doorAnims[4] || next == this.doorAnims[5]) 0f else super.getTransitionTime(cur, next)
    }

    override fun populateQueue() {
    }

    override fun updateFrame() {
        // He starts hidden just past node 2, with 2 added to the second coordinate.
        val position = getGraph().getNode(2).getPosition()
        this.actor.worldX = position.getData()[0]
        this.actor.worldZ = position.getData()[1] + 2f
        this.actor.isVisible = false
        val cycle = listOf(9, 0, 1, 3)
        // The variant selects the class directly, so a value outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException; 1 and 2 both select FeedChickenAction.
        val selectedAction = arrayOf<KClass<out Action>>(ShakeFistAction::class, FeedChickenAction::class, FeedChickenAction::class, GunAction::class, PeepOutAction::class, PeepOutCandleAction::class)[this.variant]
        if (listOf<KClass<out Action>>(ShakeFistAction::class, GunAction::class, PeepOutAction::class, PeepOutCandleAction::class).contains(selectedAction)) {
            addAction(actionFactory.create(selectedAction))
        } else {
            val randomNode = cycle.random(Random)
            val targetNode = if (selectedAction == FeedChickenAction::class) 20 else randomNode
            // The path runs from the current node to node 20, and placeAtHome is called after it
            // is found. With path [2, 5, 20], he moves to 5 and 20, then back to 5 and 2; a
            // one-node path queues no moves.
            val path = getGraph().findPath(getCurrentNode(), targetNode)
            placeAtHome()
            for (i in 1 until path.size) {
                addAction(MoveBy(path[i], MoveBy.MoveMode.MOVE))
            }
            addAction(actionFactory.create(selectedAction))
            // A second FeedChickenAction follows the factory-built one, and each start resets
            // feedPending, so the chickens are fed twice.
            if (selectedAction == FeedChickenAction::class) {
                addAction(FeedChickenAction())
            }
            for (i in path.size - 2 downTo 0) {
                addAction(MoveBy(path[i], MoveBy.MoveMode.MOVE))
            }
            addAction(ExitAction())
            addAction(SharedActions.ClearAction())
        }
        addAction(LookAction())
    }

    abstract inner class DoorAction(private val animName: String, private val doorName: String) : Action() {
        override fun update(delta: Float) {
            val trackEntries = getTrackEntries()
            val entry = trackEntries[0]
            // The action ends when track 0 has no entry or its entry is complete, and the actor is
            // hidden back at node 2.
            if (entry == null || entry.isComplete) {
                val position = getGraph().getNode(2).getPosition()
                actor.worldX = position.getData()[0]
                actor.worldY = 0f
                actor.worldZ = position.getData()[1]
                actor.isVisible = false
                switchTo(Finish())
            }
        }

        override fun start() {
            val position = getGraph().getNode(2).getPosition()
            // He is shown 100 units left of node 2 at height -25, with pseudoZ just above the
            // house so he draws in front of it.
            actor.worldX = position.getData()[0] - 100f
            actor.worldY = -25f
            actor.worldZ = position.getData()[1] + 2f
            setDirection(2)
            applyDirection()
            actor.isVisible = true
            actor.pseudoZ = VillageLandscape.getHousePseudoZ() + 1f
            getTrackAnims()[0] = ""
            playAnimation(0, this.animName, false)
            // The door plays its matching clip once and then queues a looping idle.
            this@GrandpaSingleAction.getVillage().getDoor().setAnimation(this.doorName, this@GrandpaSingleAction.getSpeed())
            this@GrandpaSingleAction.getVillage().getDoor().addAnimation("idle", this@GrandpaSingleAction.getSpeed(), true)
            val movement = getVelocity()
            // Horizontal velocity is zeroed and the vertical component is left unchanged.
            movement.getData()[0] = 0f
            movement.getData()[2] = 0f
        }
    }

    inner class ShakeFistAction : DoorAction(this@GrandpaSingleAction.doorAnims[0], "shake one's fist") {
        private val tag = "fist"

        override fun getLabel(): String {
            return this.tag
        }
    }

    inner class FeedChickenAction : Action() {
        private val tag = "feedChicken"

        override fun getLabel(): String {
            return this.tag
        }

        override fun update(delta: Float) {
            val entry = this@GrandpaSingleAction.getTrackEntries()[0]
            // This fires once progress passes 15%; for example, trackTime 0.3 of 1.5 gives 0.2,
            // which feeds 25.
            if (feedPending && entry != null && entry.trackTime / entry.trackDuration > 0.15f) {
                this@GrandpaSingleAction.getVillage().getChickens().feed(25)
                feedPending = false
            }
            updateTrack(0, delta)
        }

        override fun start() {
            feedPending = true
            playAnimation(0, this@GrandpaSingleAction.doorAnims[1], false)
        }
    }

    inner class GunAction : DoorAction(this@GrandpaSingleAction.doorAnims[3], "go out with a gun") {
        private val tag = "gun"

        override fun getLabel(): String {
            return this.tag
        }
    }

    inner class PeepOutAction : DoorAction(this@GrandpaSingleAction.doorAnims[4], "peep_out") {
        private val tag = "peepOut"

        override fun getLabel(): String {
            return this.tag
        }
    }

    inner class PeepOutCandleAction : DoorAction(this@GrandpaSingleAction.doorAnims[5], "peep_out_candle") {
        private val tag = "peepOutCandle"

        override fun getLabel(): String {
            return this.tag
        }

        override fun update(delta: Float) {
            val entry = this@GrandpaSingleAction.getTrackEntries()[0]
            // With no entry the action finishes at once, without restoring colors.
            if (entry == null) {
                switchTo(Finish())
                return
            }
            if (entry.isComplete) {
                val position = this@GrandpaSingleAction.getGraph().getNode(2).getPosition()
                actor.worldX = position.getData()[0]
                actor.worldY = 0f
                actor.worldZ = position.getData()[1]
                actor.isVisible = false
                // Colors are restored before finishing, so the candle tint set below does not
                // outlast the clip.
                restoreColors()
                switchTo(Finish())
                return
            }
            // Candle glow fades in and out over the animation and flickers
            val progress = entry.trackTime / entry.trackDuration
            val intensity = Interpolator.ramp(progress, 0.0f, 0.11818182f) * Interpolator.ramp(progress, 1.0f, 0.8954545f) * CurveUtil.flicker(this@GrandpaSingleAction.getTime(), 30f, 0.25f)
            val glareColor = Color(1f, 0.6f, 0.1f, intensity)
            val lightLevel = CurveUtil.smooth(this@GrandpaSingleAction.getContext().getLighting().state.getLevel())
            val originalTransform = this@GrandpaSingleAction.getSpineObject().requestColorTransform()
            // This copy is taken before applyLight is given originalTransform, and it is blended
            // below by lightLevel.
            val cachedTransform = ColorTransformUtil.copy(originalTransform)
            this@GrandpaSingleAction.getContext().getLighting().applyLight(originalTransform, this@GrandpaSingleAction.actor.distanceMeters, "light")
            // This is the glare color scaled by its intensity, then halved; intensity 0.8 gives
            // (0.8, 0.48, 0.08), then (0.4, 0.24, 0.04).
            val multColor = Vec3((glareColor.getData()[0] * glareColor.getData()[3]), (glareColor.getData()[1] * glareColor.getData()[3]), (glareColor.getData()[2] * glareColor.getData()[3]))
            val opaque = Vec3((multColor.getData()[0] * 0.5f), (multColor.getData()[1] * 0.5f), (multColor.getData()[2] * 0.5f))
            this@GrandpaSingleAction.getSpineObject().setColorTransform(ColorTransformUtil.mix(ColorTransformUtil.tint(originalTransform, Color(opaque, 1f)), cachedTransform, lightLevel))
            this@GrandpaSingleAction.getSpineObject().applyColorTransform()
            // The candle and flame slots get a 1.75 tint whose alpha is the intensity.
            this@GrandpaSingleAction.getSpineObject().setSlotColorTransform("candle", ColorTransformUtil.tint(originalTransform, Color(Vec3(1.75f), glareColor.getData()[3])), true)
            this@GrandpaSingleAction.getSpineObject().setSlotColorTransform("flame", ColorTransformUtil.tint(originalTransform, Color(Vec3(1.75f), glareColor.getData()[3])), true)
            // At intensity 1, the glare slot gets (1.75, 1.05, 0.175) with alpha 0.6.
            val glareTint = Vec3((1.75f * glareColor.getData()[0]), (1.75f * glareColor.getData()[1]), (1.75f * glareColor.getData()[2]))
            this@GrandpaSingleAction.getSpineObject().setSlotColorTransform("fx_0003_glare_2", ColorTransformUtil.tint(originalTransform, Color(glareTint, glareColor.getData()[3] * 0.6f)), true)
        }
    }

    companion object
}
