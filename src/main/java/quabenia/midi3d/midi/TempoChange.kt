/*
 * Records where a tempo starts, in milliseconds and ticks, and its milliseconds per beat.
 */
package quabenia.midi3d.midi

data class TempoChange(val timestamp: Long, val msPerBeat: Long, val ticks: Long) {
}
