// Stand-in for the engine's scene script actions.
package character

import action.HostedAction

object SceneScript {
    /** Calls the scene's idle hooks [times] times; ends at once. */
    class RepeatAction(val times: Int) : HostedAction()
}
