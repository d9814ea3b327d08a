// Stand-in for the engine's actor script: a script that plays one actor's scene.
package village

import script.Script
import spine.Actor

abstract class ActorScript : Script() {
    abstract val actor: Actor

    abstract fun getScriptId(): Int

    /** Seconds from start to end. */
    abstract fun getDurationSec(): Float
}
