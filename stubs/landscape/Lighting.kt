// Stand-in for the landscape's lighting: day or night from the local time, and a light level.
package landscape

import time.TimeUtil

class Lighting(private val time: LandscapeContext.Time) {
    inner class State {
        /** 1 by day, 0.2 at night. */
        fun getLevel(): Float = if (isNight()) 0.2f else 1f
    }

    val state = State()

    /** Night is from 20 h to 7 h local time. */
    fun isNight(): Boolean {
        val hour = TimeUtil.toHour(time.getLocalTime())
        return hour < 7 || hour >= 20
    }

    /** Lights a colour transform: its first three (colour) entries are scaled by the light level. */
    @Suppress("UNUSED_PARAMETER")
    fun applyLight(ct: FloatArray, distanceMeters: Float, name: String) {
        val level = state.getLevel()
        for (i in 0..2) {
            ct[i] *= level
        }
    }
}
