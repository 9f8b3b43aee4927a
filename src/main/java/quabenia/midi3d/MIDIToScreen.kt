package quabenia.midi3d

class MIDIToScreen {

    companion object {
        // Scale from MIDI to screen coordinates
        var NOTE_HEIGHT = 0.2f
            private set
        private var X_PER_SECOND = 0.15f

        fun xToTimestamp(x: Float): Long {
            // This is the inverse of timestampToX: x = 0.15 maps to 60, before the sequence rounds
            // it.
            val t = (x / X_PER_SECOND) * 60.0f
            return Player.instance.sequence.round(t.toLong())
        }

        fun timestampToX(timestamp: Long): Float {
            return (timestamp.toFloat() / 60.0f) * X_PER_SECOND
        }

        fun noteDataToY(note: Byte): Float {
            // Put the note value at the center of the GL view
            return (note.toInt() - 60) * NOTE_HEIGHT
        }

        private fun pbPercentToY(value: Float): Float {
            return (NOTE_HEIGHT * 2f * value)
        }

        fun channelToZ(channel: Byte): Float {
            // Channel 0 maps to z = 0.2, and channel 15 to 3.95.
            return 0.2f + (0.25f * channel)
        }
    }
}
