// Stand-in for the engine's actor script actions.
package script

import action.HostedAction

object ActorScript {
    /** Turns the actor to [direction] (1 left, 2 right); ends at once. */
    class FaceDirection(val direction: Int) : HostedAction()

    /** Resets the actor's pose; ends at once. */
    class Reset : HostedAction()
}
