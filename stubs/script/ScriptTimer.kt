// Stand-in for the engine's script timer: a script that finishes after its delay of ticker time.
package script

import landscape.Ticker

class ScriptTimer(private val delayMs: Int) : Script() {
    private var ticker: Ticker? = null
    private var elapsedMs = 0L
    private val onTick: (Long) -> Unit = { ms ->
        elapsedMs += ms
        if (elapsedMs >= delayMs) finish()
    }

    fun setTicker(ticker: Ticker) {
        this.ticker = ticker
    }

    fun getDelayMs(): Int = delayMs

    override fun doStart() {
        elapsedMs = 0
        ticker?.add(onTick)
    }

    override fun doFinish() {
        ticker?.remove(onTick)
    }

    override fun doCancel() {
        ticker?.remove(onTick)
    }
}
