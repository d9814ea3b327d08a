// Stand-in for the engine's direction helpers. Directions are 1 (facing left) and 2 (facing right).
package util

object Direction {
    fun flip(direction: Int): Int = 3 - direction
}

object DirectionUtil {
    /** -1 for direction 1 (left), +1 for direction 2 (right). */
    fun getSign(direction: Int): Int = if (direction == 1) -1 else 1
}

fun directionSign(direction: Int): Int = DirectionUtil.getSign(direction)

fun oppositeDirection(direction: Int): Int = Direction.flip(direction)
