// Stand-in for the spine runtime's skeleton: skin, slots with attachments and colour transforms, named points.
package rs.lib.mp.spine

import geom.Offset

class Skeleton(private val spine: SpineObject) {
    /** A slot: its attachment (null when none) and its colour transform (rgba multipliers, then offsets). */
    class Slot(val name: String) {
        var attachment: String? = null
        val colorTransform = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

        /** Set with the transform: true when it already holds the object's own transform. */
        var isAbsolute = false
    }

    var skin: String? = null
        private set
    val slots = LinkedHashMap<String, Slot>()

    fun setSkin(name: String) {
        skin = name
    }

    fun findSlot(name: String): Slot = slots.getOrPut(name) { Slot(name) }

    /** An empty [name] removes the attachment. */
    fun setAttachment(slot: String, name: String) {
        findSlot(slot).attachment = name.ifEmpty { null }
    }

    /** Back to the setup pose: placeholder art has no attachments or colours of its own. */
    fun setToSetupPose() {
        slots.clear()
    }

    /** Placeholder art has no bones: every named point is at the actor's position. */
    @Suppress("UNUSED_PARAMETER")
    fun getPointPosition(name: String): Offset {
        val actor = spine.actor
        return Offset(actor?.worldX ?: 0f, actor?.worldY ?: 0f)
    }
}
