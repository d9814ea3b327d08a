/*
 * A repeating grandpa scene that, when attached, builds a hidden firewood actor from the "grandpa"
 * atlas and adds it to the stage container once its skeleton has loaded. On entry it goes idle and
 * then queues exit, clear and look actions in that order.
 */
package app.grandpa

import action.ExitAction
import action.LookAction
import village.SharedActions.ClearAction
import mood.Mood
import spine.Actor

class FirewoodScene(controller: VillageHorseController, actor: Actor, mood: Mood, startState: Int) : GrandpaScene("grandpa_testbed", controller, actor, 1) {

    override fun onAttach() {
        super.onAttach()
        val firewood = Actor(landscape())
        firewood.isVisible = false
        firewood.name = "firewood";
        firewood.setAtlasName("grandpa");
        firewood.setSkinName("grandpa");
        firewood.setSkeletonFiles(arrayOf("firewood.skel"));
        firewood.setDefaultAnimation("animation");
        firewood.scale = 1f
        firewood.whenLoaded { _ ->
            if (!stage().isDisposed) {
                stage().container().addChild(firewood)

            }
        }
    }

    override fun onIdle() {
    }

    override fun enter() {
        addBehaviors()
    }

    private fun addBehaviors() {
        enterIdle()
        addAction(ExitAction())
        addAction(ClearAction())
        addAction(LookAction())
    }

    override fun getSortOrder(): Int = 2

    private var count: Int = 1

    init {
        isRepeating = true
    }

}
