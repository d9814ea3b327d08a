// Stand-in for the engine's animation helpers: numbered clip names.
package anim

object FrameNames {
    /** [count] names: prefix + start, prefix + (start + 1), ... */
    fun build(prefix: String, count: Int, start: Int): Array<String> = Array(count) { prefix + (start + it) }
}
