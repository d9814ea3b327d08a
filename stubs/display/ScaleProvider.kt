// Stand-in for the engine's display settings: scale and quality flags the host sets.
package display

object ScaleProvider {
    var isLowQuality: Boolean = false
    var debugEnabled: Boolean = false

    fun scale(): Float = 1f
    fun getScale(): Float = scale()
}
