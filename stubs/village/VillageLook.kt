// Stand-in for the village's look: the region whose style the village has.
package village

class VillageLook(private val region: Region) {
    enum class Region { EAST, WEST }

    fun getRegion(): Region = region
}
