/*
 * Runs a mushroom-picking scene for an actor carrying a basket sprite. It queues actions onto the
 * base scene each time that scene asks for new behavior. onBegin reads the basket position from
 * the points table, places or walks the actor there, attaches the basket sprite and only then
 * subscribes to rain. Each updateBehavior call picks one pluck animation or none, then turns or
 * steps relative to the basket. Rain, or a rotation above 120, makes it queue the exit sequence
 * instead.
 */
package app.grandpa

import action.AnimationTask
import action.DelayAction
import action.ExitAction
import action.LookAction
import action.MoveBy
import action.MoveBy.MoveMode
import action.PlayAnimation
import mood.Mood
import rand.WeightedChoice
import event.EventBus
import geom.Offset
import village.SharedActions.ClearAction
import script.ActorScript.FaceDirection
import spine.Actor
import util.oppositeDirection

class BasketScene(
    controller: VillageHorseController,
    actor: Actor,
    mood: Mood,
    startState: Int = 0,
) :
    GrandpaScene("grandpa_mushrooms", controller, actor, startState), EventBus.EventListener<Any?> {

    companion object {
    }

    private val moodOwner: Mood = mood
    private var rained = false
    /**
     * Only these two names get the wind walk mapping and the custom frame scale below.
     */
    private val animations = arrayOf("pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom")
    private var basketPosition = Offset(0f, 0f)
    private var frameScale: Float
    /**
     * Used three ways: as an index into points, as the node passed to MoveBy and as the
     * DelayAction argument.
     */
    private val basketNode = 36

    init {
        // Computed once at construction, so a later change to length does not reach the pluck
        // animations' frame scale.
        frameScale = 1f / length
    }

    override fun onCreate() {
        super.onCreate()
        this@BasketScene.setAnimation("basket", "animation", 1f)
    }

    override fun mapWalkAnimation(walkAnim: String, wind: Boolean): String? = when (walkAnim) {
        animations[0], animations[1] -> if (wind) "rotation/0" else null
        else -> super.mapWalkAnimation(walkAnim, wind)
    }

    fun handleRainEvent(event: EventBus.Event) {
        if (event.label == "rain") {
            this.rained = true
            // The run animation is queued immediately, while the flag only takes effect at the
            // next updateBehavior call.
            this@BasketScene.addAction(AnimationTask("run"))
        }
    }

    override fun updateBehavior() {
        // A rotation of exactly 120 still keeps picking; anything above it, or any rain, starts
        // the exit sequence.
        val keepPicking = !this.rained && !(this.rotation > 120f)
        if (!keepPicking) {
            this@BasketScene.addAction(DelayAction(2))
            this@BasketScene.addAction(ExitAction())
            this@BasketScene.addAction(ClearAction())
            this@BasketScene.addAction(LookAction())
            setSpeed(1f)
        } else {
            // Three equally weighted outcomes; outcome 0 matches no branch, so it queues no
            // animation and goes straight to positioning.
            val options = arrayOf(Pair(1f, 0), Pair(1f, 1), Pair(1f, 2))
            when (WeightedChoice(options).pick()) {
                1 -> {
                    this@BasketScene.addAction(PlayAnimation(animations[0]))
                }

                2 -> {
                    this@BasketScene.addAction(PlayAnimation(animations[1]))
                }
            }
            // Horizontal gap from the actor to the basket; with direction 1 a gap over 700 turns
            // the actor, otherwise any negative gap does.
            val xOffset = basketPosition.toArray()[0] - this.position.toArray()[0]
            val leftDir = actor.direction == 1
            if (xOffset > 700 && leftDir || xOffset < 0 && !leftDir) {
                val leftFacing = oppositeDirection(actor.direction)
                this@BasketScene.addAction(FaceDirection(leftFacing))
            } else {
                // The move cancels the gap and adds 50 by direction: a gap of 200 gives -250 with
                // direction 1 and -150 otherwise.
                val directedOffset = if (leftDir) -50 else 50

                val move = MoveBy(this.basketNode, MoveMode.MOVE_OFFSET)
                move.setOffset(Offset(directedOffset + -xOffset, 0f))
                this@BasketScene.addAction(move)
                setSpeed(0.6f)
            }
        }
    }

    override fun onActivate() {
        super.onActivate()
        removeSprite("basket")
        eventBus.removeListener(this)
    }

    override fun dispose() {
        super.dispose()
        eventBus.removeListener(this)
    }

    override fun onBegin() {
        // basketNode is used as an index here, so points needs at least 37 entries or this throws.
        this.basketPosition = points[this.basketNode].copy()
        if (isTrackPlaying(1)) {
            setPosition(this.basketPosition)
        } else {
            setInitialPose()
            if (moodOwner.isRestless() && !this@BasketScene.isBusy()) {
                this@BasketScene.addAction(GrandpaScene.PauseAction())
            }
            this@BasketScene.addAction(DelayAction(this.basketNode))

        }
        setMoving(true)
        this@BasketScene.addSprite(1, 1, "basket", null, 0f, 1f, Offset(0f, -45f))
        super.onBegin()
        // Subscribing after super.onBegin means rain is handled only from here on; onActivate and
        // dispose both unsubscribe.
        eventBus.addListener("rain", this)
    }

    override fun onEvent(e: Any?) {
        // A payload that is not an EventBus.Event makes this cast throw.
        handleRainEvent(e as EventBus.Event)
    }


    override fun getFrameScaleFor(track: Int, name: String): Float = when {
        name in animations -> frameScale
        else -> super.getFrameScaleFor(track, name)
    }

}
