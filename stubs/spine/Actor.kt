// Stand-in for the engine's spine actor: a figure in the landscape showing one spine object, with its props as children.
package spine

import geom.Offset
import geom.Vec3
import landscape.LandscapeContext
import landscape.LandscapeView
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import village.VillageLandscape

/** A stand-in actor loads at once unless [loadAtOnce] is false; then the host calls [load] later. */
open class Actor(val landscapeView: LandscapeView, loadAtOnce: Boolean = true) : Container() {
    val content = SpineObject()
    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    var isVisible = true

    /** 1 = facing left, 2 = facing right. */
    @get:JvmName("directionValue")
    var direction = 2

    @get:JvmName("scaleValue")
    var scale = 1f

    /** Depth used for drawing order, independent of worldZ. */
    var pseudoZ = 0f
    /** On this stage (no camera) screen x is world x. */
    var screenX: Float
        get() = worldX
        set(value) {
            worldX = value
        }
    var distanceMeters = 0f
    var drawLayer = 0
    var isDisposed = false

    // Where the art would come from.
    var assetFolder = ""
    var atlasFile = ""
    var skeletonList: Array<String> = emptyArray()
    var defaultClip = ""

    private val loadListeners = ArrayList<(Actor) -> Unit>()

    constructor(landscape: VillageLandscape) : this(landscape.getView())

    init {
        content.actor = this
        if (loadAtOnce) load()
    }

    val context: LandscapeContext
        get() = landscapeView.getLandscapeContext()

    @get:JvmName("spineObjectValue")
    val spineObject: SpineObject
        get() = content

    val worldPositionXZ: Offset
        get() = Offset(worldX, worldZ)

    var worldPosition: Vec3
        get() = Vec3(worldX, worldY, worldZ)
        set(value) {
            worldX = value.getData()[0]
            worldY = value.getData()[1]
            worldZ = value.getData()[2]
        }

    fun getSpine(): SpineObject = content

    fun spine(): SpineObject = content

    fun getSpineObject(): SpineObject = content

    fun getDirection(): Int = direction

    fun getScale(): Float = scale

    fun setLayer(layer: Int) {
        drawLayer = layer
    }

    fun setFolder(folder: String) {
        assetFolder = folder
    }

    fun setTextureFolder(folder: String) = setFolder(folder)

    fun setAnimationFolder(folder: String) = setFolder(folder)

    fun setAtlasName(name: String) {
        atlasFile = name
    }

    fun setAtlas(name: String) = setAtlasName(name)

    fun setSkeletonFiles(files: Array<String>) {
        skeletonList = files
    }

    fun setSkeletons(files: Array<String>) = setSkeletonFiles(files)

    fun setDefaultAnimation(name: String) {
        defaultClip = name
    }

    fun setAnimationName(name: String) = setDefaultAnimation(name)

    fun setSkin(name: String) {
        content.getSkeleton().setSkin(name)
    }

    fun setSkinName(name: String) = setSkin(name)

    /** Plays [name] on track 0 at [timeScale] (the door's clips). */
    fun setAnimation(name: String, timeScale: Float, loop: Boolean = false): SpineTrackEntry =
        content.state.setAnimation(0, name, loop).also { it.timeScale = timeScale }

    fun startAnimation(name: String, timeScale: Float): SpineTrackEntry = setAnimation(name, timeScale)

    /** Queues [name] on track 0 after the current clip. */
    fun addAnimation(name: String, timeScale: Float, loop: Boolean): SpineTrackEntry =
        content.state.addAnimation(0, name, loop, 0f).also { it.timeScale = timeScale }

    /** Marks the art loaded and runs the waiting callbacks. */
    fun load() {
        if (content.loaded) return
        content.loaded = true
        loadListeners.toList().forEach { it(this) }
        loadListeners.clear()
    }

    /** Runs [f] once the art is loaded (at once if it is). */
    fun whenLoaded(f: (Actor) -> Unit) {
        if (content.loaded) f(this) else loadListeners.add(f)
    }

    fun onReady(f: () -> Unit) = whenLoaded { f() }

    fun onAttach(f: (Actor) -> Unit) = whenLoaded(f)

    fun dispose() {
        isDisposed = true
        parent?.removeChild(this)
        content.state.clearTracks()
    }
}
