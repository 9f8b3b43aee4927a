/*
 * Draws vertical beat lines around a playback timestamp from a fixed pool of reusable Line
 * objects. generate must run first to fill the pool; draw then moves each line it shows by X and
 * draws it. The upper half of the pool walks forward from the current beat and the lower half
 * walks backward, and each walk switches msPerBeat where it crosses a tempo change.
 */
package quabenia.midi3d.shapes

import quabenia.midi3d.MIDIToScreen
import quabenia.midi3d.Player
import quabenia.midi3d.midi.TempoChange

class BeatLines{
    var tempoChanges: Array<TempoChange>? = null
    private val beatLines: ArrayList<Line> = ArrayList()

    private val POOL_SIZE = 100

    /**
     * These starting X positions hold only until draw repositions each shown line with setX.
     */
    fun generate(yMin: Float, yMax: Float) {
        for (i in 0 until POOL_SIZE) {
            val timestamp = i * 500L
            val x = MIDIToScreen.timestampToX(timestamp)
            val line = Line()
            line.SetVerts(x, yMin, -0.13f, x, yMax, -0.13f)
            line.SetColor(1.0f, 1.0f, 1.0f, 0.8f)
            beatLines.add(line)
        }
    }

    fun draw(timestamp: Long, mMVPMatrix: FloatArray) {
        if (tempoChanges == null || tempoChanges!!.isEmpty()) return

        // Find the index of the tempo change current to our position
        var index = -1
        // Scanning from the end picks the latest change at or before timestamp, so tempoChanges is
        // expected in ascending timestamp order.
        for (i in tempoChanges!!.size - 1 downTo 0) {
            if (tempoChanges!![i].timestamp <= timestamp) {
                index = i
                break
            }
        }

        // Find the previous beat
        var measure = tempoChanges!![index]
        var startPosition = timestamp
        // Snaps back to the latest beat of the current tempo. For example, a change at 1000 ms
        // with msPerBeat 500 and timestamp 2300 gives 2300 - (1300 % 500) = 2000.
        startPosition -= (startPosition - measure.timestamp) % measure.msPerBeat
        val previousBeat = startPosition

        // Draw the beat lines going to the right
        var tempoChangeIndex = index + 1
        for (i in beatLines.size / 2 until beatLines.size) {
            val screenPosition = MIDIToScreen.timestampToX(startPosition)
            // The screen X is compared against the sequence length, ending the forward walk there.
            if (!(screenPosition < Player.instance.sequence.length)) break

            beatLines[i].setX(screenPosition)
            beatLines[i].draw(mMVPMatrix)

            // Move to next beat
            if (tempoChangeIndex < tempoChanges!!.size) {
                if (startPosition + measure.msPerBeat > tempoChanges!![tempoChangeIndex].timestamp) {
                    measure = tempoChanges!![tempoChangeIndex++]
                }
            }
            startPosition += measure.msPerBeat
        }

        // Draw the beat lines going to the left
        startPosition = previousBeat
        measure = tempoChanges!![index]
        var i = beatLines.size / 2 - 1
        while (i >= 0) {
            if (index > 0) {
                // Stepping back past the start of the current tempo switches to the previous tempo
                // before subtracting.
                if (startPosition - measure.msPerBeat < tempoChanges!![index].timestamp) {
                    measure = tempoChanges!![--index]
                }
            }
            startPosition -= measure.msPerBeat

            // Stop before the start of the sequence
            if (startPosition < 0) break

            val screenPosition = MIDIToScreen.timestampToX(startPosition)
            beatLines[i].setX(screenPosition)
            beatLines[i].draw(mMVPMatrix)

            --i
        }
    }

}
