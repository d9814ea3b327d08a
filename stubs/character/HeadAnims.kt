// Stand-in for the engine's character head clips.
package character

object HeadAnims {
    fun names(): Array<String> = arrayOf("head/to_left", "head/to_right")
}
