// Stand-in for the engine's display settings: scale 1 and the quality and debug flags.
package display

import core.DebugFlags

object ScaleProvider {
    var isLowQuality: Boolean = false

    val debugEnabled: Boolean get() = DebugFlags.isDebug

    fun scale(): Float = 1f
    fun getScale(): Float = scale()
}
