// Stand-in for the engine's actor controller: runs one script at a time for its actor.
package rs.lib.mp.gl.actor

import script.Script
import spine.Actor

open class ActorController(val actor: Actor) {
    var currentScript: Script? = null
        protected set

    var isStarted: Boolean = false
        private set

    var isDisposed: Boolean = false
        private set

    fun start() {
        isStarted = true
        doStart()
    }

    fun dispose() {
        doFinish()
        currentScript?.cancel()
        isDisposed = true
    }

    /** Cancels the current script (no listener is told), then starts [script]; [listener] hears when it finishes. */
    fun run(script: Script, listener: Script.Listener) {
        currentScript?.cancel()
        currentScript = script
        script.addListener(listener)
        script.start()
    }

    protected open fun doStart() {}
    protected open fun doFinish() {}
}
