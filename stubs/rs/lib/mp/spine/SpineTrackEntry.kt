// Stand-in for the spine runtime's track entry: one clip playing on a track. Every placeholder clip lasts 2 s.
package rs.lib.mp.spine

class SpineTrackEntry(animationName: String, var loop: Boolean) {
    @get:JvmName("animationNameValue")
    val animationName: String = animationName

    @get:JvmName("trackTimeValue")
    var trackTime = 0f
    var trackDuration = 2f
    var alpha = 1f
    var mixDuration = 0f
    var timeScale = 1f

    /** Seconds to wait before this entry starts (see [AnimationState.addAnimation]). */
    var delay = 0f

    @get:JvmName("isCompleteValue")
    val isComplete: Boolean
        get() = trackTime >= trackDuration

    private var completed = false
    private val onComplete = ArrayList<() -> Unit>()

    /** Called with (entry, event type, track time, event name); type 4 is "complete", 5 a clip event. */
    private var listener: ((SpineTrackEntry, Int, Float, String?) -> Unit)? = null

    fun getAnimationName(): String = animationName

    fun getTrackTime(): Float = trackTime

    fun getTrackRemainingTime(): Float = maxOf(0f, trackDuration - trackTime)

    fun isComplete(): Boolean = isComplete

    fun runOnComplete(f: () -> Unit) {
        onComplete.add(f)
    }

    fun setListener(listener: (SpineTrackEntry, Int, Float, String?) -> Unit) {
        this.listener = listener
    }

    /** Advances by [dt] seconds; the first time the clip completes, the callbacks run once. */
    internal fun advance(dt: Float) {
        trackTime += dt * timeScale
        if (isComplete && !completed) {
            completed = true
            listener?.invoke(this, COMPLETE, trackTime, null)
            onComplete.toList().forEach { it() }
        }
    }

    companion object {
        const val COMPLETE = 4
    }
}
