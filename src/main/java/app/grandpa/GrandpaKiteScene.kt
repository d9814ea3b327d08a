/*
 * Animates a figure flying a kite: a textured rhomb kite, a rope from the figure's "object_l"
 * point to the kite, and two loose tail ropes hanging from the kite's bottom corner, all built
 * hidden in made() and given physics shapes only while unrolled. initBehaviors shows the kite and
 * queues UnrollAction, which creates the shapes and ramps every joint length factor from 0 to 1.
 * chooseBehaviors can later queue RollUpAction, which ramps the factors back to 0, removes the
 * shapes and eases the kite onto the skeleton. onUpdate branches on the shared unrolled flag: with
 * shapes it applies wind, pins the rope to the hand point and twists the kite; without them it
 * holds the kite at "center_obj" unless a roll-up is running.
 */
package app.grandpa

import action.Action
import action.AnimationTask
import action.DelayAction
import action.ExitAction
import action.LookAction
import color.ColorTransformUtil
import spine.Actor
import math.Interpolator
import geom.Offset
import physics.Physics
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.TextureAtlasLoadTask
import scene.SceneHelper
import util.DirectionUtil
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import village.SharedActions

class GrandpaKiteScene(controller: VillageHorseController, actor: Actor, startState: Int) : GrandpaScene("grandpa_kite", controller, actor, startState) {
    /**
     * Every actor made in made(), kept so onUpdate can copy the figure's color transform onto each
     * one and onDispose can dispose them all.
     */
    private val actors = ArrayList<LandscapeActor>()
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * True only between createShapes and removeShapes; it stops createShapes from adding a second
     * set of shapes and selects the physics branch in onUpdate.
     */
    private var unrolled = false
    /**
     * Elapsed time shared by UnrollAction and RollUpAction; each resets it on entry, so only one
     * of them may run at a time.
     */
    private var unrollProgress = 0f
    /**
     * Joint ids returned by all three addRopeShape calls; applyJointLengthFactor scales every one
     * of them.
     */
    private val jointIds = ArrayList<Number>()

    override fun initBehaviors() {
        // With state 1 the figure is already posed with the kite, so exit, pose reset and wait are
        // skipped; either way state 1 is then stored and the unroll follows.
        if (hasState(1)) {
            setPose(2)
            addAction(ShowKiteAction())
        } else {
            addAction(ExitAction())
            addAction(SceneHelper.ResetPoseTask())
            addAction(ShowKiteAction())
            addAction(SceneHelper.WaitTask())
        }
        addAction(SceneHelper.SetStateTask(1))
        addAction(UnrollAction())
    }

    /**
     * Runs when the atlas task finishes; path1 and path2 are the two free tail ropes, while the
     * main rope path gets no texture here.
     */
    private fun loadTextures(loadTask: TextureAtlasLoadTask, kite: Convex, path1: Path, path2: Path, event: TaskEvent) {
        val atlas = loadTask.getAtlas()
        kite.setTexture(atlas.getTexture("rhomb_classic"))
        path1.setTexture(atlas.getTexture("rope1"))
        path2.setTexture(atlas.getTexture("rope2"))
    }

    override fun made() {
        super.made()

        // Main rope uses this width; both tail ropes use four times it.
        val ropeWidth = 1f

        // Rhomb corners relative to the kite's origin; index 2, the bottom corner, is where all
        // three ropes attach in createShapes.
        var points = arrayOf(
            Offset(0f, -33f), // top
            Offset(22f, 0f), // right
            Offset(0f, 60f), // bottom
            Offset(-22f, 0f) // left
        )

        val kite = Convex()
        kite.setColor(0x00ffffff)
        kite.setPoints(points)

        // The side UVs sit at 33/93 ≈ 0.3548: the sides lie at y = 0, which is 33 units below the
        // top (-33) on a kite 93 units tall (-33 to 60).
        val uvs = arrayOf(
            Offset(0.5f, 0f), // top
            Offset(1f, 0.3548387f), // right
            Offset(0.5f, 1f), // bottom
            Offset(0f, 0.3548387f) // left
        )

        kite.setUvs(uvs)

        kiteActor = LandscapeActor(this.getLandscapeView(), kite)
        figure.addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.setZOrderUpdateEnabled(true)
        kiteActor.setVisible(false)
        kiteActor.setCoordinateSpace(1)
        kiteActor.worldX = figure.worldX
        // Puts the kite's bottom corner at y = -300: -300 - 60 = -360 for the origin.
        kiteActor.worldY = -300 - kite.getPoints()[2].toArray()[1]
        kiteActor.worldZ = figure.worldZ
        kiteActor.rotation = 0f

        val pointsCount = 15

        // Initial straight vertical line of 15 points, 20 apart starting 50 above the figure;
        // createShapes overwrites them before the rope is shown.
        points = Array(pointsCount) { i ->
            val x = figure.worldX
            val y = figure.worldY - 50 - i * 20
            Offset(x, y)
        }

        var path: Path = Path()
        path.setColor(0xffffff)
        path.setThickness(ropeWidth)
        path.setSmoothness(4)
        path.setPoints(points)
        ropeActor = LandscapeActor(this.getLandscapeView(), path)
        figure.addChild(ropeActor)
        actors.add(ropeActor)
        ropeActor.setZOrderUpdateEnabled(true)
        ropeActor.setVisible(false)
        ropeActor.setCoordinateSpace(1)
        ropeActor.worldX = 0f
        ropeActor.worldY = 0f
        ropeActor.worldZ = figure.worldZ

        // Eight points hanging down from the kite's bottom corner, 36 apart (24 apart for the
        // second tail), so the two tails start with different lengths.
        points = Array(8) { i ->
            val x = kiteActor.worldX + kite.getPoints()[2].toArray()[0]
            val y = kiteActor.worldY + kite.getPoints()[2].toArray()[1] + i * 36
            Offset(x, y)
        }

        val freePath1: Path = Path(true)
        freePath1.setColor(0xffffff)
        freePath1.setThickness(4 * ropeWidth)
        freePath1.setSmoothness(4)
        freePath1.setPoints(points)
        freeRopeActor1 = LandscapeActor(this.getLandscapeView(), freePath1)
        figure.addChild(freeRopeActor1)
        actors.add(freeRopeActor1)
        freeRopeActor1.setZOrderUpdateEnabled(true)
        freeRopeActor1.setVisible(false)
        freeRopeActor1.setCoordinateSpace(1)
        freeRopeActor1.worldX = 0f
        freeRopeActor1.worldY = 0f
        freeRopeActor1.worldZ = figure.worldZ

        points = Array(8) { i ->
            val x = kiteActor.worldX + kite.getPoints()[2].toArray()[0]
            val y = kiteActor.worldY + kite.getPoints()[2].toArray()[1] + i * 24
            Offset(x, y)
        }
        // path is reassigned here, so the finish callback below reads this second tail path, not
        // the main rope.
        path = Path(true)
        path.setColor(0xffffff)
        path.setThickness(4 * ropeWidth)
        path.setSmoothness(4)
        path.setPoints(points)
        freeRopeActor2 = LandscapeActor(this.getLandscapeView(), path)
        figure.addChild(freeRopeActor2)
        actors.add(freeRopeActor2)
        freeRopeActor2.setZOrderUpdateEnabled(true)
        freeRopeActor2.setVisible(false)
        freeRopeActor2.setCoordinateSpace(1)
        freeRopeActor2.worldX = 0f
        freeRopeActor2.worldY = 0f
        freeRopeActor2.worldZ = figure.worldZ

        val renderer = this.getLandscapeView().getRenderer()
        val assets = getLandscape().getResourcePath()
        val texturesToLoad = assets + "/" + "kite"
        val loadTask = TextureAtlasLoadTask(renderer, texturesToLoad, 4)

        loadTask.onFinishSignal.add { event: TaskEvent ->
            loadTextures(loadTask, kite, freePath1, path, event)
        }


        loadTask.start()
    }

    private fun createShapes() {
        if (this.unrolled) {
            return
        }
        this.unrolled = true
        val kite = this.kiteActor.content as Convex
        // Gives the kite a physics shape before the ropes are joined to it.
        this.kiteActor.addConvexShape(3.0f, 0.5f, 1f, 0.3f, -1.2f, -25f)
        val obj = getSkeleton().getPointPosition("object_l")
        val kitePoint = this.kiteActor.worldPositionXY
        // Bottom corner in world space: kite position plus the local corner rotated by the kite's
        // current rotation.
        val kiteCorner = kitePoint.add(kite.getPoints()[2].rotate(this.kiteActor.rotation))
        val rope = this.ropeActor.content as Path
        for (i in 0 until 15) {
            val points = rope.getPoints()
            // Spreads the 15 points evenly from the hand point (i = 0) to the kite corner (i = 14,
            // factor 14/14 = 1), so the rope starts taut and straight.
            val point = obj.add(kiteCorner.sub(obj).mul(i.toFloat() / 14))
            points[i] = point
        }
        this.ropeActor.setVisible(true)
        val ids = this.ropeActor.addRopeShape(rope.getLength(), 0.1f, Offset(0f, 10f), 0f, true, true)
        this.jointIds.addAll(ids)
        this.kiteActor.addJointBall(this.ropeActor, 0, 14, kite.getPoints()[2], Offset(0f, 0f))
        val freeRope1 = freeRopeActor1.content as Path
        // Both tails start collapsed onto the kite corner; their shapes use twice the main rope's
        // length, and the joint factor of 0 set right after keeps them short until the unroll ramp
        // grows them.
        freeRope1.getPoints().fill(kiteCorner)
        this.freeRopeActor1.setVisible(true)
        val ids2 = this.freeRopeActor1.addRopeShape(rope.getLength() * 2, 0.1f, Offset(0f, 18f), 1.3f, true)
        this.jointIds.addAll(ids2)
        this.kiteActor.addJointBall(this.freeRopeActor1, 0, 0, kite.getPoints()[2], Offset(0f))
        val freeRope2 = freeRopeActor2.content as Path
        freeRope2.getPoints().fill(kiteCorner)
        this.freeRopeActor2.setVisible(true)
        val ids3 = this.freeRopeActor2.addRopeShape(rope.getLength() * 2, 0.1f, Offset(0f, 12f), 1.3f, true)
        this.jointIds.addAll(ids3)
        this.kiteActor.addJointBall(this.freeRopeActor2, 0, 0, kite.getPoints()[2], Offset(0f))
    }

    private fun removeShapes() {
        // Joint ids are dropped with the shapes, so a later applyJointLengthFactor has nothing to
        // touch and a new createShapes starts a fresh list.
        jointIds.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.setVisible(false)
        freeRopeActor2.setVisible(false)
        freeRopeActor1.setVisible(false)
        ropeActor.setVisible(false)
        // The kite stays visible; resetting the flag lets onUpdate and RollUpAction take over its
        // position.
        unrolled = false
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (unrolled) {
            val landscape = getLandscape()
            val context = landscape.context
            val wind = context.getWindSpeed()
            val physicsWorld = Physics.getEngine().getWorld()
            // Wind is set per landscape model id and scaled by 50, horizontal only.
            physicsWorld.setWind(getLandscapeView().getModel().getId(), wind * 50, 0f)
            val obj = getSkeleton().getPointPosition("object_l")
            // Pins the rope's first body to the hand point every frame so the rope follows the
            // animation.
            physicsWorld.setBodyPosition(ropeActor.physicsBody[0], obj.toArray()[0], obj.toArray()[1])
            // wrap the rotation into [-PI, PI)
            val turned = (kiteActor.rotation + 3.1415927f) % 6.2831855f
            val angle = (if (turned < 0f) turned + 6.2831855f else turned) - 3.1415927f
            // Torque is zero at angle 0 and at ±π/2 and grows with the distance of |angle| from
            // π/2: angle 0.5 gives 1.0708 × 90 ≈ 96.4, angle -2 gives -1 × (1.5708 - 2) × 90 ≈
            // 38.6.
            var torque = Math.signum(angle) * (1.5707964f - Math.abs(angle))
            kiteActor.applyTorque(torque * 90f)
        } else if (getCurrentActionClass() != RollUpAction::class) {
            val obj = getSkeleton().getPointPosition("center_obj")
            kiteActor.worldX = obj.toArray()[0]
            kiteActor.worldY = obj.toArray()[1]
            kiteActor.worldZ = figure.worldZ
            // Resting tilt is ±40°, opposite in sign to the figure's direction sign.
            kiteActor.rotation = maxAngle * -DirectionUtil.getSign(figure.direction).toFloat()
        }

        // Runs every frame in both branches, so the kite and ropes always share the figure's color
        // transform.
        actors.forEach { actor ->
            ColorTransformUtil.copy(figure.content.requestColorTransform(), actor.content.requestColorTransform())
        }
    }

    override fun chooseBehaviors() {
        // A far figure walks, rolls the kite up and exits; a near one only runs, and the kite
        // stays up.
        if (getDistance() > 18f) {
            this.addAction(AnimationTask("walk"))
            this.addAction(DelayAction(2))
            this.addAction(RollUpAction())
            this.addAction(ExitAction())
            this.addAction(SharedActions.ClearAction())
            this.addAction(LookAction())
            return
        }
        this.addAction(AnimationTask("run"))
        this.addAction(DelayAction(9))
        this.addAction(DelayAction(3))
    }

    override fun onDispose() {
        super.onDispose()
        jointIds.clear()
        // Disposes every actor made in made(), then empties the list so a repeated dispose finds
        // nothing.
        actors.forEach { actor ->
            actor.dispose()
        }
        actors.clear()
        getLandscape().releaseResources()
    }

    override fun getInitialState(): Int {
        return 0
    }

    inner class ShowKiteAction : Action() {
        override val name: String? = "showKite"

        override fun onEnter() {
            // Only makes the kite visible; ropes stay hidden until createShapes.
            kiteActor.setVisible(true)
            finish()
        }
    }

    inner class UnrollAction : Action() {
        override val name: String? get() {
            return "unroll"
        }

        override fun onEnter() {
            // Shapes are created with factor 0 first, so joints start at zero length and grow from
            // there.
            unrollProgress = 0f
            this@GrandpaKiteScene.createShapes()
            applyJointLengthFactor(0f)
            this@GrandpaKiteScene.playAnimation(0, "stand", true)
        }

        override fun update(dt: Float) {
            unrollProgress += dt
            // Linear ramp over 5 units of accumulated dt, clamped to [0, 1]: progress 2.5 gives
            // factor 0.5.
            var factor = Math.min(Math.max(unrollProgress / 5, 0f), 1f)
            applyJointLengthFactor(factor)
            var isDone = unrollProgress >= 5
            updateUntil(dt) {
                isDone
            }
        }
    }

    /**
     * Sets the same length factor on every collected joint; does nothing when the list is empty.
     */
    private fun applyJointLengthFactor(f: Float) {
        val physicsWorld = Physics.getEngine().getWorld()
        jointIds.forEach { id ->
            physicsWorld.setJointLengthFactor(id.toLong(), f)
        }
    }

    inner class RollUpAction : Action() {
        override val name: String? get() {
            return "rollUp"
        }

        override fun onEnter() {
            unrollProgress = 0f
            this@GrandpaKiteScene.playAnimation(0, "stand", true)
        }

        override fun update(dt: Float) {
            unrollProgress += dt
            // Reverse ramp: progress 1 gives factor 0.8, progress 5 or more gives 0.
            var factor = 1f - Math.min(Math.max(unrollProgress / 5, 0f), 1f)
            applyJointLengthFactor(factor)
            // The unrolled check makes removeShapes run only once, on the first update that
            // reaches 5.
            if (unrolled && unrollProgress >= 5) {
                removeShapes()
            }
            var isDone = false
            if (!this@GrandpaKiteScene.unrolled) {
                val obj = getSkeleton().getPointPosition("center_obj")
                val targetAngle = maxAngle * -DirectionUtil.getSign(figure.direction).toFloat()
                // Each update keeps exp(-4·dt) of the remaining gap: dt 0.25 keeps e^-1 ≈ 0.37, so
                // the kite approaches "center_obj" and the target tilt smoothly and never
                // overshoots.
                val decay = (-dt * 4).toDouble()
                kiteActor.worldX = obj.toArray()[0] + (kiteActor.worldX - obj.toArray()[0]) * Math.exp(decay).toFloat()
                kiteActor.worldY = obj.toArray()[1] + (kiteActor.worldY - obj.toArray()[1]) * Math.exp(decay).toFloat()
                kiteActor.rotation = Interpolator.lerp(targetAngle, kiteActor.rotation, Math.exp(decay).toFloat())
                // Ends once position is within 1 unit on each axis and |rotation| < 1; since
                // maxAngle ≈ 0.698, a kite settled at its target tilt meets the rotation test.
                if (Math.abs(kiteActor.worldX - obj.toArray()[0]) < 1f && Math.abs(kiteActor.worldY - obj.toArray()[1]) < 1f && Math.abs(kiteActor.rotation) < 1f) {
                    isDone = true
                }
            }
            updateUntil(dt) {
                isDone
            }
        }
    }

    companion object {
        // 40 degrees in radians
        val maxAngle: Float = 0.6981317f
    }
}
