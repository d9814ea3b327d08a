// Stand-in for the engine's scene helper actions.
package scene

import action.HostedAction
import action.TimedTask

object SceneHelper {
    enum class PlayMode { FORWARD, RANDOM_FORWARD }

    /** Resets the actor's pose; ends at once. */
    class ResetPoseTask : HostedAction()

    /** A short wait. */
    class WaitTask : TimedTask(1000)

    /** Sets the scene's start state to [state]; ends at once. */
    class SetStateTask(val state: Int) : HostedAction()

    /** Waits [seconds]. */
    class SleepAction(seconds: Int) : TimedTask(seconds * 1000)
}
