// Stand-in for the spine runtime's object: a skeleton and its animation state, loaded from blank placeholder art.
package rs.lib.mp.spine

import rs.lib.mp.pixi.DisplayObject
import spine.Actor

class SpineObject : DisplayObject() {
    @get:JvmName("stateValue")
    val state = AnimationState()
    private val skeleton = Skeleton(this)

    /** The actor showing this object, for its named points. */
    var actor: Actor? = null
    var alpha = 1f
    var isPlaying = true
    var loaded = false
    private var culling = true

    var defaultMix: Float
        get() = state.defaultMix
        set(value) {
            state.defaultMix = value
        }

    fun getState(): AnimationState = state

    fun getSkeleton(): Skeleton = skeleton

    fun isLoaded(): Boolean = loaded

    fun setUseCulling(culling: Boolean) {
        this.culling = culling
    }

    /** Plays [name] on [track]; with [queue] it follows the track's last entry. */
    fun setAnimation(track: Int, name: String, loop: Boolean, queue: Boolean = false): SpineTrackEntry =
        if (queue) state.addAnimation(track, name, loop, 0f) else state.setAnimation(track, name, loop)

    fun setAttachment(slot: String, name: String) {
        skeleton.setAttachment(slot, name)
    }

    fun getPointPosition(name: String) = skeleton.getPointPosition(name)

    /** Back to no tint: the whole-object transform and every slot's. */
    fun resetColorTransforms() {
        setColorTransform(floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        skeleton.slots.values.forEach { floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f).copyInto(it.colorTransform) }
    }

    fun setSlotColorTransform(slot: String, ct: FloatArray, absolute: Boolean = false) {
        val s = skeleton.findSlot(slot)
        ct.copyInto(s.colorTransform)
        s.isAbsolute = absolute
    }
}
