// Stand-in for the landscape context: season, local time, weather, light, mode and wind, all set by the host.
package landscape

class LandscapeContext(private val model: LandscapeModel) {
    class Season(var name: String) {
        fun getId(): String = name
    }

    /** [ms] is the local time in ms since midnight. */
    class Time(var ms: Long) {
        fun getLocalTime(): Long = ms
    }

    /** A weather reading that may be unprovided (null). */
    class Value(var celsius: Float? = null) {
        fun isProvided(): Boolean = celsius != null

        fun getValue(): Float = checkNotNull(celsius)
    }

    class Water {
        val temperature = Value()
    }

    class Clouds(var name: String) {
        fun getId(): String = name
    }

    class Precipitation(var falling: Boolean = false) {
        fun isFalling(): Boolean = falling
    }

    class Sky {
        val clouds = Clouds("clear")
        val precipitation = Precipitation()
        var thunder = false

        fun isThunder(): Boolean = thunder
    }

    class Weather {
        val temperature = Value()
        val water = Water()
        val sky = Sky()

        /** The host dispatches after it changed the weather. */
        val onChange = Signal<Any?>()
    }

    /** Busy while the landscape is loading or changing; the host sets it. */
    class State(var busy: Boolean = false) {
        fun isBusy(): Boolean = busy
    }

    private val season = Season("summer")
    private val weather = Weather()
    val time = Time(0)
    val light = Lighting(time)
    val state = State()
    var mode = 0

    /** Metres per second. */
    var wind = 2f

    fun getSeason(): Season = season

    fun getWeather(): Weather = weather

    fun getLighting(): Lighting = light

    fun getModel(): LandscapeModel = model

    fun getWindSpeed(): Float = wind
}
