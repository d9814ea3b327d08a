// Stand-in for the engine's shared scene actions (clear and wait).
package village

import action.HostedAction
import action.TimedTask

/**
 * The clear and wait actions every scene shares; the controller tells them apart by class.
 */
object SharedActions {
    /** Drops props, restores colours, clears the tracks and hides the actor; ends at once. */
    class ClearAction : HostedAction()

    /** Ends after [ms] milliseconds. */
    class WaitAction(ms: Int) : TimedTask(ms)
}
