/*
 * Keeps one textured label square per MIDI note (0–127), places a note's label next to a cube
 * playing it, and moves the labels vertically to suit the camera perspective. generateNoteSquares
 * builds the labels once; noteSquareFor attaches and positions one label per cube; reset hides
 * them all and clears their x so the next cube repositions them.
 */
package quabenia.midi3d.shapes

import quabenia.midi3d.Camera
import quabenia.midi3d.midi.MIDIConstants
import kotlin.math.abs

class NoteSquares {
    val noteSquares = mutableListOf<Square>()
    var interval = 5.0f
    private var needsToGenerateTextures = true

    /**
     * Runs only on the first call; later calls return at once.
     */
    fun generateNoteSquares() {
        if (needsToGenerateTextures) {
            needsToGenerateTextures = false

            for (index in 0..127) {
                val square = Square(0.25f, 0.25f, true)
                square.isBlending = true
                square.isVisible = false
                val image = MidiBitmapFactory.BitmapWithText(MIDIConstants.stringForNoteWithOctave(index.toByte()))
                square.loadTexture(image)
                // The bitmap is recycled only after loadTexture has received it.
                image.recycle()
                noteSquares.add(square)
            }
        }
    }
    
    /**
     * Requires a cube with an event; the note number indexes noteSquares directly. The label moves
     * when unplaced (x is 0) or over interval away in x, e.g. at x 12 with a cube at 18 and
     * interval 5.
     */
    fun noteSquareFor(cube: Cube) {
        val note = cube.midiEvent?.data1
        val square = noteSquares[note!!.toInt()]
        if (square.x == 0.0f || abs(square.x - cube.x) > interval) {
            square.parentCube = cube
            square.isVisible = true
            square.x = cube.x
            square.y = cube.y + 0.05f
            square.z = cube.z + 0.2f
        }
    }
    
    /**
     * Squares with no parent cube are placed relative to y = 0.
     */
    fun updateNotesForCamera(perspective: Camera.Perspective) {
        SquareShader.instance.updateForCamera(noteSquares, perspective)
        
        when (perspective) {
            Camera.Perspective.SIDE_LEFT -> {
                for (square in noteSquares) {
                    val parentCube = square.parentCube
                    square.y = (parentCube?.y ?: 0.0f) + 0.25f
                }
            }
            Camera.Perspective.SIDE_RIGHT -> {
                for (square in noteSquares) {
                    val parentCube = square.parentCube
                    square.y = (parentCube?.y ?: 0.0f) - 0.25f
                }
            }
            else -> {
                for (square in noteSquares) {
                    val parentCube = square.parentCube
                    square.y = (parentCube?.y ?: 0.0f) + 0.05f
                }
            }
        }
    }
    
    fun reset() {
        for (square in noteSquares) {
            square.isVisible = false
            square.x = 0.0f
        }
    }
}
