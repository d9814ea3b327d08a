// Stand-in for the engine's name hashing: a name's hash is its String.hashCode().
package hash

object NameHash {
    fun of(name: String): Int = name.hashCode()
    fun fromName(name: String): Int = of(name)
}
