package village

/**
 * When a scene may run: seasons, clouds (empty = any), air and water temperature (inclusive, °C),
 * hours (inclusive), and whether it runs when the grandpa is tired, in precipitation and in thunder.
 */
class ScriptConfig(
    private val seasons: Set<String>,
    private val temperatureRange: Range,
    private val waterTemperatureRange: Range,
    private val hourRange: IntRange,
    private val allowedWhenTired: Boolean,
    private val allowedInPrecipitation: Boolean,
    private val allowedInThunder: Boolean,
    private val cloudIds: List<String> = emptyList()
) {
    class Range(private val min: Float, private val max: Float) {
        fun getMin(): Float = min

        fun getMax(): Float = max
    }

    fun getSeasons(): Set<String> = seasons

    fun getCloudIds(): List<String> = cloudIds

    fun getTemperatureRange(): Range = temperatureRange

    fun getWaterTemperatureRange(): Range = waterTemperatureRange

    fun getHourRange(): IntRange = hourRange

    fun isAllowedWhenTired(): Boolean = allowedWhenTired

    fun isAllowedInPrecipitation(): Boolean = allowedInPrecipitation

    fun isAllowedInThunder(): Boolean = allowedInThunder
}
