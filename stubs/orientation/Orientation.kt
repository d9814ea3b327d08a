// Stand-in for the engine's orientation helpers. Directions are 1 (facing left) and 2 (facing right).
package orientation

import util.Direction

fun flipDirection(direction: Int): Int = Direction.flip(direction)
