// Stand-in for the engine's script library: something that starts, runs, and finishes or is cancelled.
package script

open class Script {
    interface Listener {
        fun onFinish(script: Script)
    }

    private val listeners = mutableListOf<Listener>()

    /** True between start and finish or cancel. */
    var isRunning: Boolean = false
        private set

    fun addListener(l: Listener) {
        if (l !in listeners) listeners.add(l)
    }

    fun start() {
        isRunning = true
        doStart()
    }

    /** Ends the script and tells every listener. */
    fun finish() {
        if (!isRunning) return
        isRunning = false
        doFinish()
        listeners.toList().forEach { it.onFinish(this) }
    }

    /** Ends the script without telling the listeners. */
    fun cancel() {
        if (!isRunning) return
        isRunning = false
        doCancel()
    }

    protected open fun doStart() {}
    protected open fun doFinish() {}
    protected open fun doCancel() {}
}
