/*
 * Holds one MIDI message as a status byte, up to two data bytes and a timestamp. The channel and
 * the message type are read from the low and high halves of the status byte.
 */
package quabenia.midi3d.midi

class MIDIEvent(var status: Byte,
                var data1: Byte,
                var data2: Byte,
                var timestamp: Long
) {

    constructor() : this(0, 0, 0, 0L)

    constructor(status: Byte, data1: Byte) : this(status, data1, 0, 0L)

    constructor(status: Byte, data1: Byte, data2: Byte) : this(status, data1, data2, 0L)

    var idx = 0
    var noteOff: MIDIEvent? = null

    /**
     * For example, status 0x93 gives channel 3.
     */
    val channel: Byte
        get() = (status.toInt() and 0x0F).toByte()

    /**
     * Bytes are signed, so 0x80 comes out as -128 and 0x90 as -112, which is why isNoteOff
     * compares against those values.
     */
    val statusCode: Byte
        get() = (status.toInt() and 0xF0).toByte()

    // Note on with velocity 0 also counts as note off
    val isNoteOff: Boolean
        get() = statusCode.toInt() == -128 || statusCode.toInt() == -112 && data2.toInt() == 0

    /**
     * Compares only the channel and data1 (the key), not the message type.
     */
    fun matches(pMidiEvent: MIDIEvent): Boolean {
        return pMidiEvent.channel == channel && pMidiEvent.data1 == data1
    }

    fun isNoteOffFor(pMidiEvent: MIDIEvent): Boolean {
        return isNoteOff && matches(pMidiEvent)
    }

    fun getPitchBendValue(): Int {
        // Joins two 7-bit bytes into one 14-bit value: data1 0 and data2 64 give 64 shl 7 = 8192.
        return data1.toInt() or (data2.toInt() shl 7)
    }

    fun setPitchBendValue(value: Int) {
        // Splits the value into 7-bit halves: 8192 gives data1 0 and data2 64; bits above 13 are
        // dropped.
        data1 = (value and 0x7F).toByte()
        data2 = ((value shr 7) and 0x7F).toByte()
    }
}
