/*
 * Keeps a look-at camera for the OpenGL view and writes it into a view matrix via lookAt. Setting
 * perspectiveType places the eye, target and up vector from a fixed preset, and it reads zOffset,
 * yMin and yMax, so those must be set first. moveCamera and zoomIn set a destination and a
 * per-frame step of one twenty-fifth of the distance, and update() applies one step per call while
 * cameraState says an animation is running. start() applies the perspective stored in Settings.
 */
package quabenia.midi3d

import android.opengl.Matrix
import android.util.Log
import kotlin.math.cos
import kotlin.math.sin

class Camera {
    private val TAG = Camera::class.java.name

    /**
     * Every rotated position is scaled by this distance from the origin, and presets use half of
     * it (6) as the x centre they look at.
     */
    private val RADIUS = 12f

    /**
     * Target eye position for an animated move, filled from rotatePoint in moveCamera.
     */
    private var destAngleX: Float = 0f
    private var destAngleY: Float = 0f
    private var destAngleZ: Float = 0f
    private var destZ: Float = 0f

    private var xOffset: Float = 0f

    var cameraX: Float = 0f
    var cameraY: Float = 0f
    var cameraZ: Float = 0f

    /**
     * Read only by the BEHIND and SIDE presets, so a change takes effect on the next
     * perspectiveType assignment.
     */
    var zOffset: Float = 0f
    /**
     * SIDE_RIGHT keeps the eye at or below yMin - 0.5 and SIDE_LEFT at or above yMax + 0.5.
     */
    var yMin: Float = 0f
    var yMax: Float = 0f

    var lookAtX: Float = 0f
    var lookAtY: Float = 0f
    var lookAtZ: Float = 0f

    var cameraUpX: Float = 0f
    var cameraUpY: Float = 1f
    var cameraUpZ: Float = 0f

    // For animation
    private var stepAngleX: Float = 0f
    /**
     * Per-frame deltas, computed as (current - destination) / 25 and subtracted in update.
     */
    private var stepAngleY: Float = 0f
    private var stepAngleZ: Float = 0f
    private var stepZ: Float = 0f
    private var startZ: Float = 0f

    /**
     * Decides which kind of step update applies. A new zoomIn replaces a running move.
     */
    private var cameraState = CameraState.NONE

    var perspectiveType: Perspective
        get() = perspective
        set(perspective) {
            this.perspective = perspective
            when (perspective) {
                Camera.Perspective.TOP_DOWN_ANGLE_LEFT -> {
                    // rotatePoint(-45, 0, -45, 12, Z) gives x ≈ -8.49 and z ≈ 8.49, so the eye
                    // sits at (-2.49, 0, 8.49) looking at (6, 0, 0). The right preset mirrors this
                    // to x ≈ 14.49.
                    val p2 = rotatePoint(-45f, 0f, -45f, RADIUS, CameraAxis.Z)
                    cameraX = p2.x + RADIUS  / 2;
                    cameraY = 0f
                    cameraZ = p2.z
                    lookAtX = RADIUS / 2;
                    lookAtY = 0f
                    lookAtZ = 0f
                    cameraUpX = 0f
                    cameraUpY = 1f
                    cameraUpZ = 0f
                    xOffset = 2f
                }
                Camera.Perspective.TOP_DOWN_ANGLE_RIGHT -> {
                    val p1 = rotatePoint(45f, 0f, -45f, RADIUS, CameraAxis.Z)
                    cameraX = p1.x + RADIUS / 2;
                    cameraY = 0f
                    cameraZ = p1.z
                    lookAtX = RADIUS / 2;
                    lookAtY = 0f
                    lookAtZ = 0f
                    cameraUpX = 0f
                    cameraUpY = 1f
                    cameraUpZ = 0f
                    xOffset = 17f
                }
                Camera.Perspective.TOP_DOWN -> {
                    // The eye is placed at (7, 0, 14), straight above the point it looks at.
                    cameraX = (RADIUS + 2) / 2;
                    cameraY = 0f
                    cameraZ = RADIUS + 2
                    lookAtX = cameraX
                    lookAtY = 0f
                    lookAtZ = 0f
                    cameraUpX = 0f
                    cameraUpY = 1f
                    cameraUpZ = 0f
                    xOffset = 0f
                }
                Camera.Perspective.BEHIND -> {
                    // With up along +Z, the camera looks along +X from x = -5 at the height
                    // zOffset.
                    cameraX = -5f
                    cameraY = 0f
                    cameraZ = zOffset
                    lookAtX = 0f
                    lookAtY = 0f
                    lookAtZ = cameraZ
                    cameraUpX = 0f
                    cameraUpY = 0f
                    cameraUpZ = 1f
                    xOffset = 0f
                }
                Camera.Perspective.SIDE_RIGHT -> {
                    // rotatePoint(0, 170, 170, 12, Y) gives y ≈ -11.82 and z ≈ 2.08. The eye then
                    // goes to the lower of -11.82 and yMin - 0.5, raised by zOffset / 2.
                    val p3 = rotatePoint(0f, 170f, 170f, RADIUS, CameraAxis.Y)
                    cameraX = RADIUS / 2;
                    cameraY = Math.min(p3.y, yMin - 0.5f)
                    cameraZ = p3.z + zOffset / 2;
                    lookAtX = RADIUS / 2;
                    lookAtY = 0f
                    lookAtZ = zOffset / 2
                    cameraUpX = 0f
                    cameraUpY = 1f
                    cameraUpZ = 0f
                    xOffset = -2f
                }
                Camera.Perspective.SIDE_LEFT -> {
                    val p4 = rotatePoint(0f, 170f, 170f, RADIUS, CameraAxis.Y)
                    cameraX = RADIUS / 2;
                    // Uses +11.82 rather than the rotated y, so this view faces the scene from the
                    // opposite side, kept above yMax + 0.5.
                    cameraY = Math.max(-p4.y, yMax + 0.5f)  // inverse
                    cameraZ = p4.z + zOffset / 2;
                    lookAtX = RADIUS  / 2;
                    lookAtY = 0f
                    lookAtZ = zOffset / 2
                    cameraUpX = 0f
                    cameraUpY = 1f
                    cameraUpZ = 0f
                    xOffset = -2f
                }
            }
            // The distance zoomIn falls back to.
            startZ = cameraZ
        }

    enum class Perspective(val number: Int, val displayName: String) {
        TOP_DOWN(0, "Top Down"),
        TOP_DOWN_ANGLE_RIGHT(1, "Top Down Angle Right"),
        TOP_DOWN_ANGLE_LEFT(2, "Top Down Angle Left"),
        BEHIND(3, "Behind"),
        SIDE_RIGHT(4, "Side Right"),
        SIDE_LEFT(5, "Side Left");

        companion object {
            /**
             * Unknown numbers fall back to TOP_DOWN.
             */
            fun forValue(value: Int): Perspective {
                var ret: Perspective = Perspective.TOP_DOWN
                for (p in values()) {
                    if (p.number == value) {
                        ret = p
                    }
                }
                return ret
            }
        }
    }

    /**
     * This default does not run the setter, so the camera fields stay at their initial zeros until
     * perspectiveType is assigned, for example by start().
     */
    private var perspective: Perspective = Perspective.TOP_DOWN_ANGLE_RIGHT


    enum class CameraState {
        MOVING,
        ZOOMING,
        NONE
    }

    enum class CameraAxis {
        X,
        Y,
        Z
    }

    fun lookAt(viewMatrix: FloatArray) {
        Matrix.setLookAtM(viewMatrix, 0, cameraX, cameraY, cameraZ, lookAtX, lookAtY, lookAtZ, cameraUpX, cameraUpY, cameraUpZ)
    }

    /**
     * The camera stays wherever the last step left it.
     */
    fun cancelMove() {
        cameraState = CameraState.NONE
    }

    fun update() {
        if (cameraState == CameraState.ZOOMING) {
            cameraZ -= stepZ

            // The zoom ends within one step of destZ, never exactly on it.
            if (Math.abs(cameraZ - destZ) < Math.abs(stepZ)) {
                // We have reached the destination
                cameraState = CameraState.NONE
            }
        }
        else if (cameraState == CameraState.MOVING) {
            // Each axis moves only while it is more than a step away. An axis that is already
            // close stays put while the others keep moving.
            if (Math.abs(cameraX - destAngleX) > Math.abs(stepAngleX)) {
                cameraX -= stepAngleX
            }
            if (Math.abs(cameraY - destAngleY) > Math.abs(stepAngleY)) {
                cameraY -= stepAngleY
            }
            if (Math.abs(cameraZ - destAngleZ) > Math.abs(stepAngleZ)) {
                cameraZ -= stepAngleZ
            }

            if (Math.abs(cameraX - destAngleX) <= Math.abs(stepAngleX) &&
                Math.abs(cameraY - destAngleY) <= Math.abs(stepAngleY) &&
                Math.abs(cameraZ - destAngleZ) <= Math.abs(stepAngleZ)) {
                 cameraState = CameraState.NONE
            }
        }
    }

    /**
     * Example: cameraZ 14 gives dest 7 and step 0.28. From cameraZ 5, dest 2.5 falls inside (-3,
     * 3), so dest becomes 2 * startZ (28 for startZ 14). The step is then -0.92, and the camera
     * zooms back out.
     */
    fun zoomIn() {
        var dest: Float

        cameraState = CameraState.ZOOMING

        dest = cameraZ / 2f;

        if (dest > -3 && dest < 3) {
            dest = 2f * startZ
        }

        destZ = dest
        stepZ = (cameraZ - destZ) / 25.0f
    }

    /**
     * An animated call is ignored while a move is already running. A direct call sets the position
     * without changing cameraState.
     */
    fun moveCamera(x: Float, y: Float, z: Float, isAnimated: Boolean, axis: CameraAxis) {
        if (isAnimated) {
            if (cameraState != CameraState.MOVING) {
                cameraState = CameraState.MOVING

                val point = rotatePoint(x, y, z, RADIUS, axis)
                destAngleX = point.x
                destAngleY = point.y
                destAngleZ = point.z

                stepAngleX = (cameraX - point.x) / 25.0f
                stepAngleY = (cameraY - point.y) / 25.0f
                stepAngleZ = (cameraZ - point.z) / 25.0f
            }
        } else {
            Log.d(TAG, String.format("angles: %f %f %f", x, y, z))

            val point = rotatePoint(x, y, z, RADIUS, axis)
            cameraX = point.x
            cameraZ = point.z
            cameraY = point.y
        }
    }

    fun start() {
        perspectiveType = Settings.instance.cameraPerspective
    }

    /**
     * Only the top-down presets filter anything. With cameraZ 14, a y strictly between -28 and 28
     * counts as in range.
     */
    fun inRange(y: Float): Boolean {
        var ret = true

        if (perspective == Perspective.TOP_DOWN ||
            perspective == Perspective.TOP_DOWN_ANGLE_LEFT ||
            perspective == Perspective.TOP_DOWN_ANGLE_RIGHT) {
            if (y >= cameraZ * 2 || y <= -cameraZ * 2) {
                ret = false
            }
        }

        return ret
    }

    // Angles are in degrees; 0.017453292f converts them to radians
    private fun rotatePoint(angleX: Float, angleY: Float, angleZ: Float, radius: Float, axis: CameraAxis): MidiGLRenderer.Point3d {
        // The chosen axis takes the cosine of its angle and the other two take the sine. For
        // example, (45, 0, -45) on Z gives about (8.49, 0, 8.49) for radius 12.
        val x = if (axis == CameraAxis.X) cos(angleX * 0.017453292f) else sin(angleX * 0.017453292f)
        val y = if (axis == CameraAxis.Y) cos(angleY * 0.017453292f) else sin(angleY * 0.017453292f)
        val z = if (axis == CameraAxis.Z) cos(angleZ * 0.017453292f) else sin(angleZ * 0.017453292f)

        return MidiGLRenderer.Point3d(x * radius, y * radius, z * radius)
    }

    fun getPerspectiveName(): String {
        return perspective.displayName
    }
}
