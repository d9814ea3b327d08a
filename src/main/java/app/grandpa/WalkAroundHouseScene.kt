/*
 * A repeating scene that walks grandpa to point 2 on entry and, whenever idle, queues a fixed
 * round of ten moves around the house. Inertia is switched off in the constructor.
 */
package app.grandpa

import action.MoveBy
import action.MoveBy.MoveMode
import character.ActorHelper
import character.SceneScript.RepeatAction
import spine.Actor

class WalkAroundHouseScene: GrandpaScene {

    override fun onAttach() {
        super.onAttach()
        setupBehaviors()
    }

    override fun onIdle() {
        // The moves run in the order queued, visiting 9, 12, 14, 15, 10, 11, 13, 20, 3 and finally
        // 2, the entry point.
        addAction(MoveBy(9, MoveMode.MOVE))
        addAction(MoveBy(12, MoveMode.MOVE))
        addAction(MoveBy(14, MoveMode.MOVE))
        addAction(MoveBy(15, MoveMode.MOVE))
        addAction(MoveBy(10, MoveMode.MOVE))
        addAction(MoveBy(11, MoveMode.MOVE))
        addAction(MoveBy(13, MoveMode.MOVE))
        addAction(MoveBy(20, MoveMode.MOVE))
        addAction(MoveBy(3, MoveMode.MOVE))
        addAction(MoveBy(2, MoveMode.MOVE))
    }

    override fun enter() {
        walkToPoint(2)
        addAction(RepeatAction(1))
    }

    
    constructor(controller: VillageHorseController, actor: Actor) : super("grandpa_walk_around_house", controller, actor, 0) {
        setInertia(ActorHelper.Inertia.NO_INERTIA)
        isRepeating = true
    }
}
