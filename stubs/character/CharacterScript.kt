// Stand-in for the engine's character script actions.
package character

import action.TimedTask

object CharacterScript {
    /** Waits [seconds]. */
    class Pause(seconds: Int) : TimedTask(seconds * 1000)
}
