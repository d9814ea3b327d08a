// Stand-in for the renderer's texture atlas loader; the stand-in atlas has a blank texture for every name.
package rs.lib.mp.pixi

import landscape.LandscapeView
import rs.core.task.TaskEvent

class Texture(val name: String)

class TextureAtlas(val path: String) {
    fun getTexture(name: String): Texture = Texture(name)
}

/** Loads the atlas at [path]; [flags] are the renderer's load options. */
class TextureAtlasLoadTask(val renderer: LandscapeView.Renderer, val path: String, val flags: Int) {
    private var atlas: TextureAtlas? = null

    /** Called with the task's event once the load has finished. */
    val onFinishSignal = ArrayList<(TaskEvent) -> Unit>()

    /** The stand-in loads at once. */
    fun start() {
        atlas = TextureAtlas(path)
        onFinishSignal.toList().forEach { it(TaskEvent(this)) }
    }

    fun getAtlas(): TextureAtlas = checkNotNull(atlas)
}
