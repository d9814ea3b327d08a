// Stand-in for the landscape engine's frame ticker: time passes only when the host calls tick.
package landscape

class Ticker : Signal<Long>() {
    /** Calls every listener with the [ms] that passed; a listener may add or remove listeners meanwhile. */
    fun tick(ms: Long) = dispatch(ms)
}
