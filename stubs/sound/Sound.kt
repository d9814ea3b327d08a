// Stand-in for the sound engine: sounds are names, and the manager records what it plays so a host can print it.
package sound

class Sound(val path: String, private val manager: SoundManager) {
    fun play() = manager.play(this)
}

class SoundManager {
    /** Every sound played, oldest first. */
    val played = ArrayList<String>()

    fun loadSound(path: String): Sound = Sound(path, this)

    fun play(sound: Sound) {
        played.add(sound.path)
    }

    fun play(path: String) = play(loadSound(path))
}
