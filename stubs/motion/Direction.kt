// Stand-in for the engine's motion helpers: the direction for a movement sign.
package motion

object Direction {
    /** 2 (facing right) for a positive sign, else 1 (facing left). */
    fun fromIndex(sign: Int): Int = if (sign > 0) 2 else 1
}
