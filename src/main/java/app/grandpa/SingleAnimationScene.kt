/*
 * Queues the given animation, then standing preparation, hides the actor and finishes with the
 * base plan. When the animation is the sleigh idle, it also adds random forward playback, and head
 * scale becomes a random 7 to 14 for the second HeadAnims name or "head".
 */
package app.grandpa

import action.PlayAnimation
import character.HeadAnims
import spine.Actor
import math.Jitter
import scene.SceneHelper

class SingleAnimationScene(
    controller: VillageHorseController,
    actor: Actor,
    private val animation: String,
    startState: Int
) : GrandpaScene("grandpa_single_animation", controller, actor, startState) {

    private val anims = arrayOf("sleigh/idle")

    override fun dispose() {
    }

    override fun planActions() {
        addAction(PlayAnimation(animation, false, true))
        if (animation == anims[0]) {
            playRandom(SceneHelper.PlayMode.RANDOM_FORWARD)
        }
        prepareStanding()
        actor.isVisible = false
        super.planActions()
    }

    override fun getHeadScale(headAnim: String): Float {
        if (animation == anims[0]) {
            if (headAnim == HeadAnims.names()[1] || headAnim == "head") {
                return Jitter.randomBetween(7f, 14f)
            }
            // While the sleigh idle plays, every other head animation gets scale 1 instead of the
            // base value.
            return 1f
        }
        return super.getHeadScale(headAnim)
    }

    companion object {
    }
}
