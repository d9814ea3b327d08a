// Stand-in for the physics engine: one world keeping its bodies, joints and wind; it does not simulate.
package physics

object Physics {
    private val engine = Engine()

    fun getEngine(): Engine = engine

    class Engine {
        private val world = World()

        fun getWorld(): World = world
    }

    class Body(var x: Float, var y: Float) {
        /** The last torque applied. */
        var torque = 0f
    }

    /** A joint between two bodies; its rest length is [length] times [lengthFactor]. */
    class Joint(val bodyA: Long, val bodyB: Long, val length: Float) {
        var lengthFactor = 1f
    }

    class World {
        private var nextId = 1L
        val bodies = LinkedHashMap<Long, Body>()
        val joints = LinkedHashMap<Long, Joint>()

        /** Wind (x, y) per landscape id. */
        val wind = HashMap<String, Pair<Float, Float>>()

        fun setWind(landscapeId: String, x: Float, y: Float) {
            wind[landscapeId] = Pair(x, y)
        }

        fun addBody(x: Float, y: Float): Long = (nextId++).also { bodies[it] = Body(x, y) }

        fun addJoint(bodyA: Long, bodyB: Long, length: Float): Long = (nextId++).also { joints[it] = Joint(bodyA, bodyB, length) }

        fun removeBody(id: Long) {
            bodies.remove(id)
            joints.values.removeAll { it.bodyA == id || it.bodyB == id }
        }

        fun setBodyPosition(id: Long, x: Float, y: Float) {
            bodies[id]?.apply {
                this.x = x
                this.y = y
            }
        }

        fun setJointLengthFactor(id: Long, factor: Float) {
            joints[id]?.lengthFactor = factor
        }
    }
}
