/*
 * Builds and draws a translucent star field behind the MIDI scene. generate() creates a pool of
 * squares once. setPerspectiveType() then picks an x/y/z box for the current camera perspective,
 * using the MIDIToScreen mappings. It scatters every star uniformly inside that box and gives each
 * star a random speed. draw() offsets each star's x by the scroll divided by its speed, builds its
 * MVP matrix and renders it. generate() must run before setPerspectiveType(), because an empty
 * list leaves nothing to place.
 */
package quabenia.midi3d.shapes

import android.opengl.Matrix

import quabenia.midi3d.Camera
import quabenia.midi3d.MIDIToScreen.Companion.channelToZ
import quabenia.midi3d.MIDIToScreen.Companion.noteDataToY
import quabenia.midi3d.MIDIToScreen.Companion.timestampToX

import java.util.Random

class StarBackground {

	private val TAG = StarBackground::class.java.name
	/**
	 * Filled once by generate(); the same squares are repositioned on every perspective change.
	 */
	private val stars = ArrayList<Square>()
	private var minX: Float = 0f
	private var minY: Float = 0f
	private var maxX: Float = 0f
	private var maxY: Float = 0f
	private var minZ: Float = 0f
	private var maxZ: Float = 0f
	/**
	 * RGBA values; an alpha of 0.7 works with isBlending so the stars show as translucent.
	 */
	private val color1 = floatArrayOf(0.2f, 0.70980394f, 0.8980392f, 0.7f)
	private val color2 = floatArrayOf(0.8f, 0.0f, 0.0f, 0.7f)
	private val color3 = floatArrayOf(0.9f, 0.9f, 0.7f, 0.7f)
	private val rand = Random()
	// The result of multiplyMM may not share an array with its operands.
	private val tempMatrix = FloatArray(16)

	/**
	 * The empty-list guard makes repeated calls harmless: the count stays at 100 and the existing
	 * colors are kept.
	 */
	fun generate() {
		if (stars.size == 0) {
			for (i in 0..99) {
				val square = Square(.04f, .04f, false)
				square.isBlending=true
				// nextInt(3) returns 0, 1 or 2; 0 falls through to color3.
				val num = rand.nextInt(3)
				if (num == 1) {
					square.color = color1
				} else if (num == 2) {
					square.color = color2
				} else {
					square.color = color3
				}
				stars.add(square)
			}
		}
	}

	/**
	 * Sets the bounds first, then runs the shader update, then draws x, y and z for each star from
	 * rand.nextFloat() in [0, 1), mapped linearly into [min, max).
	 */
	fun setPerspectiveType(perspective: Camera.Perspective) {
		minX = timestampToX(-10000)
		maxX = timestampToX(20000)

		minY = noteDataToY(0)
		maxY = noteDataToY(127)
		// The shader update runs before the stars get their new coordinates.
		SquareShader.instance.updateForCamera(stars, perspective)
		if (perspective == Camera.Perspective.BEHIND) {
			minZ = channelToZ(-5)
			maxZ = channelToZ(60)
			minX = timestampToX(10000)
			maxX = timestampToX(15000)
			var i = 0
			val s = stars.size
			while (i < s) {
				val sq = stars[i]
				val x = minX + (maxX - minX) * rand.nextFloat()
				// Range is symmetric about zero, from -2·maxY up to just under 2·maxY, using the
				// maxY from note 127 set above.
				val y = -maxY*2 + 4 * (maxY * rand.nextFloat())
				val z = minZ + (maxZ - minZ) * rand
					.nextFloat()
				sq.z = z
				sq.y = y
				sq.x = x
				// Speed lies in [2, 5); draw() divides by it, so it is never zero.
				sq.speed = rand.nextFloat() * 3 + 2
				++i
			}
		} else if (perspective == Camera.Perspective.SIDE_LEFT) {
			minZ = channelToZ(-20)
			maxZ = channelToZ(40)
			minX = timestampToX(-5000)
			maxX = timestampToX(15000)
			minY = noteDataToY(20)
			maxY = noteDataToY(150.toByte())
			var i = 0
			val s = stars.size
			while (i < s) {
				val sq = stars[i]
				val x = minX + (maxX - minX) * rand.nextFloat()
				val y = minY + (maxY - minY) * rand.nextFloat()
				val z = minZ + (maxZ - minZ) * rand
					.nextFloat()
				sq.z = z
				sq.y = y
				sq.x = x
				sq.speed = rand.nextFloat() * 3 + 2
				++i
			}
		} else if (perspective == Camera.Perspective.SIDE_RIGHT) {
			minZ = channelToZ(-10)
			maxZ = channelToZ(40)
			minX = timestampToX(-5000)
			maxX = timestampToX(15000)
			// Negated note mapping, so this range is the mirror of the note-based range.
			maxY = -noteDataToY(10)
			minY = -noteDataToY(170.toByte())
			var i = 0
			val s = stars.size
			while (i < s) {
				val sq = stars[i]
				val x = minX + (maxX - minX) * rand.nextFloat()
				val y = minY + (maxY - minY) * rand.nextFloat()
				val z = minZ + (maxZ - minZ) * rand
					.nextFloat()
				sq.z = z
				sq.y = y
				sq.x = x
				sq.speed = rand.nextFloat() * 3 + 2
				++i
			}
		} else {
			// These branches keep the y bounds set from notes 0 and 127 at the top.
			if (perspective == Camera.Perspective.TOP_DOWN_ANGLE_LEFT) {
				minX = timestampToX(-5000)
				maxX = timestampToX(30000)
			} else if (perspective == Camera.Perspective.TOP_DOWN_ANGLE_RIGHT) {
				minX = timestampToX(-5000)
				maxX = timestampToX(10000)
			} else {
				minX = timestampToX(-10000)
				maxX = timestampToX(30000)
			}
			minZ = channelToZ(-90)
			maxZ = channelToZ(-40)
			var i = 0
			val s = stars.size
			while (i < s) {
				val sq = stars[i]
				val x = minX + (maxX - minX) * rand.nextFloat()
				val y = minY + (maxY - minY) * rand.nextFloat()
				val z = minZ + (maxZ - minZ) * rand
					.nextFloat()
				sq.z = z
				sq.y = y
				sq.x = x
				sq.speed = rand.nextFloat() * 3 + 2
				++i
			}
		}
	}

	/**
	 * rotMatrix and mvpMatrix are overwritten for every star; the final mvpMatrix holds the last
	 * star's matrix.
	 */
	fun draw(scrollX: Float, projectionMatrix: FloatArray, viewMatrix: FloatArray, rotMatrix: FloatArray, mvpMatrix: FloatArray) {
		// Slower stars scroll less, giving a parallax effect
		val scrollRel = scrollX / 30F
		var i = 0
		val s = stars.size
		while (i < s) {
			Matrix.setIdentityM(rotMatrix, 0)
			// Example: scrollX 300 gives scrollRel 10; a star with speed 2 shifts by 5, one with
			// speed 5 shifts by 2.
			Matrix.translateM(rotMatrix, 0
					, stars[i].x + scrollRel/stars[i].speed
					, stars[i].y
					, stars[i].z)
			Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, rotMatrix, 0)
			// Order matters: the view is applied to the model first, then the projection, giving
			// projection·view·model.
			Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0)
			stars[i].draw(mvpMatrix)
			++i
		}

	}
}
