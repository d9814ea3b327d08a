// Stand-in for the landscape's model: its id, its bounds and the timestamps the scenes store.
package landscape

class LandscapeModel(private val id: String, width: Float) {
    class Bounds(val width: Float)

    val bounds = Bounds(width)

    /** GMT ms by key. */
    val timestamps = mutableMapOf<String, Long>()

    fun getId(): String = id

    fun setGmtTimestamp(key: String) {
        timestamps[key] = System.currentTimeMillis()
    }
}
