// Stand-in for the landscape's shape actor: a drawn shape (convex or path) with physics bodies and joints.
package yo.lib.mp.gl.landscape.actor

import geom.Offset
import landscape.LandscapeView
import physics.Physics
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Path

class LandscapeActor(val landscapeView: LandscapeView, val content: DisplayObject) : Container() {
    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f

    /** Radians. */
    var rotation = 0f
    private var visible = true
    private var zOrderUpdate = false
    private var coordinateSpace = 0

    /** Ids of this actor's bodies in the physics world, in point order. */
    val physicsBody = ArrayList<Long>()
    private val joints = ArrayList<Long>()

    val worldPositionXY: Offset
        get() = Offset(worldX, worldY)

    private val world: Physics.World
        get() = Physics.getEngine().getWorld()

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    fun setZOrderUpdateEnabled(enabled: Boolean) {
        zOrderUpdate = enabled
    }

    fun setCoordinateSpace(space: Int) {
        coordinateSpace = space
    }

    /** One body at the actor's position; the shape's figures (density, friction, ...) are not simulated. */
    @Suppress("UNUSED_PARAMETER")
    fun addConvexShape(density: Float, friction: Float, restitution: Float, damping: Float, centerY: Float, drag: Float) {
        physicsBody.add(world.addBody(worldX, worldY))
    }

    /**
     * One body per point of the path content, each jointed to the one before; returns the joint ids.
     * [gravity], [drag] and the flags are not simulated.
     */
    @Suppress("UNUSED_PARAMETER")
    fun addRopeShape(length: Float, mass: Float, gravity: Offset, drag: Float, collide: Boolean, pinned: Boolean = false): List<Long> {
        val points = (content as Path).getPoints()
        val bodies = points.map { world.addBody(it.x, it.y) }
        physicsBody.addAll(bodies)
        val segment = if (points.size > 1) length / (points.size - 1) else 0f
        val ids = bodies.zipWithNext { a, b -> world.addJoint(a, b, segment) }
        joints.addAll(ids)
        return ids
    }

    /** Joins this actor's body [body] to [other]'s body [otherBody] at the two anchors. */
    @Suppress("UNUSED_PARAMETER")
    fun addJointBall(other: LandscapeActor, body: Int, otherBody: Int, anchor: Offset, otherAnchor: Offset) {
        joints.add(world.addJoint(physicsBody[body], other.physicsBody[otherBody], 0f))
    }

    fun applyTorque(torque: Float) {
        physicsBody.forEach { world.bodies[it]?.torque = torque }
    }

    fun removeShape() {
        joints.forEach { world.joints.remove(it) }
        joints.clear()
        physicsBody.forEach { world.removeBody(it) }
        physicsBody.clear()
    }

    fun dispose() {
        removeShape()
        parent?.removeChild(this)
    }
}
