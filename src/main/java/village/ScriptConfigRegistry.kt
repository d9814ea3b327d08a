/*
 * Builds, for a fixed list of scene ids, the conditions under which each scene may run, keyed by
 * the NameHash of the id. configFor derives every field from membership in a few id sets: seasons
 * from the first matching season set, fixed temperature limits for two scenes, hours 6..21 unless
 * the id is in allDay, and dryOnly deciding both precipitation and thunder. createConfigMap builds
 * a new map on each call.
 */
package village

import hash.NameHash

/** Each scene's conditions, keyed by the hash of its scene id. */
object ScriptConfigRegistry {
    private val allSeasons = setOf("spring", "summer", "autumn", "winter")
    /**
     * Scenes without a temperature limit share this one range for air and water.
     */
    private val anyTemperature = ScriptConfig.Range(-50f, 50f)

    private val sceneIds = listOf(
        "grandpa_artist", "grandpa_coffee", "grandpa_fishing", "grandpa_ice_skating", "grandpa_kite",
        "grandpa_mow", "grandpa_mushrooms", "grandpa_pig_pursuit", "grandpa_pig_sledding", "grandpa_shaman",
        "grandpa_single_action", "grandpa_single_animation", "grandpa_snowman", "grandpa_sunbathe",
        "grandpa_swimming", "grandpa_testbed", "grandpa_walk_around_house", "grandpa_wander", "grandpa_well",
        "grandpa_winter_fishing", "grandpa_woodcutter"
    )
    private val winterOnly = setOf("grandpa_winter_fishing", "grandpa_ice_skating", "grandpa_snowman", "grandpa_pig_sledding")
    private val summerOnly = setOf("grandpa_swimming", "grandpa_sunbathe")
    private val notInWinter = setOf(
        "grandpa_fishing", "grandpa_mow", "grandpa_mushrooms", "grandpa_kite", "grandpa_artist", "grandpa_coffee"
    )
    private val dryOnly = setOf(
        "grandpa_swimming", "grandpa_sunbathe", "grandpa_kite", "grandpa_artist", "grandpa_coffee", "grandpa_fishing",
        "grandpa_mow", "grandpa_mushrooms", "grandpa_wander", "grandpa_winter_fishing", "grandpa_ice_skating"
    )
    private val notWhenTired = setOf(
        "grandpa_swimming", "grandpa_ice_skating", "grandpa_snowman", "grandpa_kite", "grandpa_woodcutter", "grandpa_mow"
    )
    private val allDay = setOf(
        "grandpa_single_action", "grandpa_single_animation", "grandpa_testbed", "grandpa_walk_around_house"
    )

    /**
     * The season sets are checked in order, so an id in two of them takes the first; for example
     * grandpa_swimming gets summer only, water 18..40 °C, hours 6..21, not when tired and not in
     * rain or thunder, while grandpa_wander, in no season set, gets all four seasons but is still
     * dry only.
     */
    private fun configFor(id: String) = ScriptConfig(
        seasons = when (id) {
            in winterOnly -> setOf("winter")
            in summerOnly -> setOf("summer")
            in notInWinter -> allSeasons - "winter"
            else -> allSeasons
        },
        temperatureRange = if (id == "grandpa_sunbathe") ScriptConfig.Range(20f, 50f) else anyTemperature,
        waterTemperatureRange = if (id == "grandpa_swimming") ScriptConfig.Range(18f, 40f) else anyTemperature,
        hourRange = if (id in allDay) 0..23 else 6..21,
        allowedWhenTired = id !in notWhenTired,
        allowedInPrecipitation = id !in dryOnly,
        allowedInThunder = id !in dryOnly
    )

    /**
     * associate keeps the last pair for a repeated key, so two ids hashing alike would leave only
     * the later config; ids outside sceneIds have no entry.
     */
    fun createConfigMap(): Map<Int, ScriptConfig> = sceneIds.associate { NameHash.of(it) to configFor(it) }
}
