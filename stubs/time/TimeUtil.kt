// Stand-in for the engine's time helpers.
package time

object TimeUtil {
    const val HOUR_MS = 3_600_000L

    /** The hour of the day (0..23) of a local time in ms since midnight. */
    fun toHour(localTime: Long): Int = ((localTime / HOUR_MS) % 24).toInt()
}
