/*
 * Describes a box drawn with OpenGL ES 3 through the shared CubeShader program, with one colour
 * per face and simple animation. setSizes scales CubeShader's lookup vertices into a direct
 * FloatBuffer, and the change* methods later rewrite single axes of that buffer in place. draw
 * binds the buffer to attribute 0, draws each enabled face as six vertices, then calls
 * updatePosition. Animations started by moveTo and changeDepthTo therefore advance one step per
 * drawn frame. The timestamps read midiEvent, which must be set before they are used.
 */
package quabenia.midi3d.shapes

import android.opengl.GLES30.*

import quabenia.midi3d.midi.MIDIEvent

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import kotlin.math.abs

class Cube {

    private val TAG = Cube::class.java.name

    /**
     * Serves both as the attribute location and as the buffer read position in draw.
     */
    private var VERTEX_POS_INDX = 0

    var x = 0.0f
    var y = 0.0f
    var z = 0.0f
    var angle = 0.0f

    var backFaceColor = myColor.cyan()
    var frontFaceColor = myColor.blue()
    var bottomFaceColor = myColor.red()
    var leftFaceColor = myColor.gray()
    var rightFaceColor = myColor.green()
    var topFaceColor = myColor.yellow()
    var isFrontFaceEnabled = true
    var isBackFaceEnabled = false
    var isTopFaceEnabled = true
    var isBottomFaceEnabled = true
    var isRightFaceEnabled = true
    var isLeftFaceEnabled = true
    var isVisible = false
    var isAnimating = false
    var isBlending = false

    var midiEvent:MIDIEvent? = null
    var parentCube:Cube? = null
    var pbCube:Cube? = null

    /**
     * These are full sizes for setSizes, which halves them. Until setSizes runs, depth and height
     * hold these unhalved values.
     */
    private val defaultHeight = 0.16f
    private val defaultDepth = 0.16f
    var depth = defaultDepth
    var height = defaultHeight
    private var width = 0.7f
    /**
     * Rebuilds the whole buffer. Width becomes w/2, and depth and height become 0.08.
     */
    fun setWidth(w:Float) {
        setSizes(w, defaultHeight, defaultDepth)
    }
    fun getWidth():Float {
        return width
    }

    private var time = 0.0
    private var mVerticesData: FloatArray? = null
    private var mColorHandle = 0
    private var mMVPMatrixHandle = 0
    var mVertices: FloatBuffer? = null

    /**
     * Front and back share one array, so an alpha write to one reaches the other. Top and bottom
     * get 85% of the RGB, and the sides get 70%. For example, c=(1,0.5,0,1) gives top
     * (0.85,0.425,0,1) and sides (0.7,0.35,0,1).
     */
    fun setShadedColors(c: FloatArray) {
        frontFaceColor = c.clone()
        backFaceColor = frontFaceColor
        leftFaceColor = myColor.gray()
        rightFaceColor = myColor.gray()
        val top = c.clone()
        top[0] *= 0.85f
        top[1] *= 0.85f
        top[2] *= 0.85f
        bottomFaceColor = top
        topFaceColor = top
        val sides = frontFaceColor.clone()
        sides[0] *= 0.7f
        sides[1] *= 0.7f
        sides[2] *= 0.7f
        leftFaceColor = sides
        rightFaceColor = sides
    }

    /**
     * Stops any animation where it stands, unlike cancelAnimation, which snaps y to destY. pbCube
     * is made visible or hidden along with this cube.
     */
    fun setVisibility(isVisible: Boolean) {
        this.isVisible = isVisible
        isAnimating = false
        stepY = 0f
        stepDepth = 0f
        pbCube?.let {
            it.isVisible = isVisible
        }

    }

    /**
     * Each colour array needs at least four entries.
     */
    fun setAlpha(alpha: Float) {
        backFaceColor[3] = alpha
        frontFaceColor[3] = alpha
        bottomFaceColor[3] = alpha
        leftFaceColor[3] = alpha
        rightFaceColor[3] = alpha
        topFaceColor[3] = alpha
    }

    /**
     * Stores half sizes. Component loc%3 picks the axis: 0 is x times width, 1 is y times depth, 2
     * is z times height. For example, w=0.7 stores width 0.35, so a lookup x of 1 becomes 0.35.
     */
    fun setSizes(w: Float, d: Float, h: Float) {
        width = w / 2f
        depth = d / 2f
        height = h / 2f
        mVerticesData = FloatArray(CubeShader.instance.verticesLookupData.size)
        // scale each x, y and z component of the lookup vertices
        for (loc in CubeShader.instance.verticesLookupData.indices) {
            when (loc % 3) {
                0 -> mVerticesData?.set(loc, width * CubeShader.instance.verticesLookupData[loc])
                1 -> mVerticesData?.set(loc, depth * CubeShader.instance.verticesLookupData[loc])
                2 -> mVerticesData?.set(loc, height * CubeShader.instance.verticesLookupData[loc])
            }
        }

        // Four bytes per float in native order. The position is reset to 0 so GL reads from the
        // first vertex.
        mVertices = ByteBuffer.allocateDirect(mVerticesData!!.size
            * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        mVertices?.put(mVerticesData!!)
        mVertices?.position(0)
    }


    /**
     * Absolute puts rewrite x components 0, 3, 6 and so on, leaving the buffer position untouched.
     * Nothing happens until setSizes has created the buffer.
     */
    fun changeWidth(w:Float) {
        width = w / 2
        for (loc in 0 until CubeShader.instance.verticesLookupData.size - 1 step 3) {
            mVertices?.put(loc, width * CubeShader.instance.verticesLookupData[loc])
        }

    }

    /**
     * Stores d unhalved as the half depth, so callers pass half values, as updatePosition does.
     */
    fun changeDepth(d:Float) {
        depth = d
        for (loc in 1 until CubeShader.instance.verticesLookupData.size - 1 step 3) {
            mVertices?.put(loc, depth * CubeShader.instance.verticesLookupData[loc])
        }
    }

    /**
     * Rewrites both the y and z components, scaling each by hd.
     */
    fun changeHeightDepth(hd:Float) {
        height = hd
        depth = hd

        for (loc in 1 until CubeShader.instance.verticesLookupData.size - 1 step 3) {
            mVertices?.put(loc, depth * CubeShader.instance.verticesLookupData[loc])
            mVertices?.put(loc+1, depth * CubeShader.instance.verticesLookupData[loc+1])
        }
    }

    fun updateRotationWithTime(dt: Double) {
        time += dt
        // One full negative turn per 0.025 of accumulated time. For example, time 0.0125 gives
        // -180. The angle is never wrapped.
        angle = -360.0f * time.toFloat() / 0.025f
    }

    fun draw(mvpMatrix: FloatArray) {

        // Blending is switched off again after drawing, so later draws are unaffected.
        if (isBlending) {
            glEnable(GL_BLEND)
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
        }
        glUseProgram(CubeShader.instance.mProgramObject)

        mMVPMatrixHandle = glGetUniformLocation(CubeShader.instance.mProgramObject, "uMVPMatrix")
        CubeShader.checkGlError("glGetUniformLocation")

        mColorHandle = glGetUniformLocation(CubeShader.instance.mProgramObject, "vColor")


        glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0)
        CubeShader.checkGlError("glUniformMatrix4fv")

        mVertices?.position(VERTEX_POS_INDX)
        glVertexAttribPointer(
            VERTEX_POS_INDX, 3, GL_FLOAT,
            false, 0, mVertices
        )

        glEnableVertexAttribArray(VERTEX_POS_INDX)

        // Vertex ranges run front 0–5, back 6–11, left 12–17, right 18–23, top 24–29, bottom
        // 30–35. Each range is two triangles.
        if (isFrontFaceEnabled) {

            glUniform4fv(mColorHandle, 1, frontFaceColor, 0)
            glDrawArrays(GL_TRIANGLES, 0, 6)
        }

        if (isBackFaceEnabled) {
            glUniform4fv(mColorHandle, 1, backFaceColor, 0)
            glDrawArrays(GL_TRIANGLES, 6, 6)
        }

        if (isLeftFaceEnabled) {
            glUniform4fv(mColorHandle, 1, leftFaceColor, 0)
            glDrawArrays(GL_TRIANGLES, 12, 6)
        }

        if (isRightFaceEnabled) {
            glUniform4fv(mColorHandle, 1, rightFaceColor, 0)
            glDrawArrays(GL_TRIANGLES, 18, 6)
        }

        if (isTopFaceEnabled) {
            glUniform4fv(mColorHandle, 1, topFaceColor, 0)
            glDrawArrays(GL_TRIANGLES, 24, 6)
        }

        if (isBottomFaceEnabled) {
            glUniform4fv(mColorHandle, 1, bottomFaceColor, 0)
            glDrawArrays(GL_TRIANGLES, 30, 6)
        }
        if (isBlending)
            glDisable(GL_BLEND)

        updatePosition()
    }

    private var stepDepth = 0f
    private var stepY = 0f

    /**
     * Each animation stops within one step of its target without snapping to it. isAnimating is
     * shared, so it turns false as soon as either animation ends.
     */
    private fun updatePosition() {
        if (stepY != 0f) {
            if (abs(destY - y) > abs(stepY)) {
                y -= stepY
            } else {
                isAnimating = false
                stepY = 0f
            }
        }

        if (stepDepth != 0f) {
            // Shrinking the half depth also shifts y by the same step.
            if (abs(destDepth - depth) > abs(stepDepth)) {
                changeDepth(depth - stepDepth)
                y -= stepDepth
            } else {
                isAnimating = false
                stepDepth = 0f
            }
        }

    }

    /**
     * Only the y animation is cancelled; a running depth animation continues.
     */
    fun cancelAnimation() {
        if (isAnimating) {
            stepY = 0f
            isAnimating = false
            y = destY
        }
    }

    private var destDepth = 0f
    /**
     * The target is halved to match the half depth that depth stores. Each step is a tenth of the
     * distance. For example, depth 0.08 and changeDepthTo(0.36) give a target of 0.18 and a step
     * of -0.01 per frame.
     */
    fun changeDepthTo(destDepth: Float) {
        this.destDepth = destDepth / 2
        stepDepth = (depth - this.destDepth) / 10f
        if (abs(depth - this.destDepth) > abs(stepDepth)) {
            isAnimating = true
        } else {
            stepDepth = 0f
            isAnimating = false
        }
    }

    private var destY = 0f
    /**
     * When y already equals yPos, stepY is 0, no animation starts, and destY keeps its old value.
     */
    fun moveTo(yPos: Float) {
        stepY = (y - yPos) / 10
        if (abs(yPos - y) > abs(stepY)) {
            isAnimating = true
            destY = yPos
        } else stepY = 0f
    }

    /**
     * Throws if midiEvent is null.
     */
    val startTimestamp: Long get() {
        return midiEvent!!.timestamp

    }

    /**
     * Falls back to the note's own timestamp when there is no noteOff.
     */
    val endTimestamp: Long get() {
        return if (midiEvent!!.noteOff == null) midiEvent!!.timestamp
        else midiEvent!!.noteOff!!.timestamp
    }

}
