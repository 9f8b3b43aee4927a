package quabenia.midi3d.midi

object MIDIConstants {
    private val NOTE_NAMES = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

    /**
     * Note name with its octave, middle C (60) being C4: 60 gives "C4", 69 "A4" and 0 "C-1".
     */
    fun stringForNoteWithOctave(note: Byte): String {
        val n = note.toInt() and 0x7F
        return NOTE_NAMES[n % 12] + (n / 12 - 1)
    }
}
