// Stand-in for the village's waypoint graph: 41 nodes on open ground, node 2 is the house door.
package village

import geom.Offset

class Graph {
    /** A waypoint; x is worldX, y is worldZ. The scenes' spots are the same nodes. */
    class Node(private val position: Offset) {
        fun getPosition(): Offset = position

        fun getPoint(): Offset = position

        fun getOffset(): Offset = position

        fun position(): Offset = position

        fun anchor(): Offset = position
    }

    /** Ten nodes a row, 200 apart, rows 80 apart. */
    private val nodes = List(41) { Node(Offset(100f + (it % 10) * 200f, 200f + (it / 10) * 80f)) }

    val size: Int
        get() = nodes.size

    fun getNode(n: Int): Node = nodes[n]

    fun pointAt(n: Int): Node = nodes[n]

    /** Open ground: every path is the straight line between its two ends. */
    fun findPath(from: Int, to: Int): List<Int> = listOf(from, to)
}
