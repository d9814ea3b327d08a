// Stand-in for the engine's threads: one main thread whose timeouts run when the host advances its time.
package threading

class MainThread {
    private class Timeout(val dueMs: Long, val f: () -> Unit)

    private var nowMs = 0L
    private val timeouts = ArrayList<Timeout>()

    fun setTimeout(f: () -> Unit, delayMs: Long) {
        timeouts.add(Timeout(nowMs + delayMs, f))
    }

    /** Lets [ms] pass and runs the timeouts that came due, earliest first. */
    fun advance(ms: Long) {
        nowMs += ms
        val due = timeouts.filter { it.dueMs <= nowMs }.sortedBy { it.dueMs }
        timeouts.removeAll(due)
        due.forEach { it.f() }
    }
}

private val mainThread = MainThread()

/** The thread the caller runs on; the stand-in has only the main thread. */
fun currentThread(): MainThread? = mainThread
