/*
 * Checks MessageFromBytes against a listener that records each call as a short string, so every
 * test compares the exact calls made. sendAll is given whole buffers, send single messages at an
 * offset and count, and the recorded list shows that a failing send reports nothing.
 */
package calvidex.synthesizer.core.midi

import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 19: channel messages decoded into MidiListener calls. */
class MessageFromBytesTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private val calls = mutableListOf<String>()
    private val listener = object : MidiListener {
        override fun onNoteOff(channel: Int, note: Int, velocity: Int) { calls.add("off $channel $note $velocity") }
        override fun onNoteOn(channel: Int, note: Int, velocity: Int) { calls.add("on $channel $note $velocity") }
        override fun onNoteAftertouch(channel: Int, note: Int, pressure: Int) { calls.add("touch $channel $note $pressure") }
        override fun onController(channel: Int, controller: Int, value: Int) { calls.add("cc $channel $controller $value") }
        override fun onProgramChange(channel: Int, program: Int) { calls.add("program $channel $program") }
        override fun onChannelAftertouch(channel: Int, pressure: Int) { calls.add("pressure $channel $pressure") }
        override fun onPitchBend(channel: Int, value: Int) { calls.add("bend $channel $value") }
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun sendAllDecodesEveryKindOfChannelMessage() {
        // The bend E7 00 40 gives (0x40 << 7) | 0 = 8192, the centre.
        val all = bytes(0x81, 60, 1, 0x92, 61, 2, 0xA3, 62, 3, 0xB4, 7, 4, 0xC5, 5, 0xD6, 6, 0xE7, 0, 0x40)
        assertEquals(all.size, MessageFromBytes.sendAll(listener, all))
        assertEquals(listOf("off 1 60 1", "on 2 61 2", "touch 3 62 3", "cc 4 7 4", "program 5 5", "pressure 6 6", "bend 7 8192"), calls)
    }

    @Test
    fun sendAnswersWithBytesUsedOrWhyItCannot() {
        // From offset 1, C0 09 is a whole program change, so 2 bytes are used and the 90 after it
        // is left unread.
        assertEquals(2, MessageFromBytes.send(listener, bytes(0, 0xC0, 9, 0x90), 1, 3))
        assertEquals(0, MessageFromBytes.send(listener, bytes(0x90), 0, 0))
        assertEquals(MessageFromBytes.NEEDMOREBYTES, MessageFromBytes.send(listener, bytes(0x90, 60)))
        assertEquals(MessageFromBytes.ERROR, MessageFromBytes.send(listener, bytes(0xF0, 1, 0xF7)))
        assertEquals(MessageFromBytes.ERROR, MessageFromBytes.send(listener, bytes(60, 100, 0)))
        // A byte of 0x80 or more where a data byte belongs is an error, not the start of a new
        // message.
        assertEquals(MessageFromBytes.ERROR, MessageFromBytes.send(listener, bytes(0x90, 60, 0x80)))
        assertEquals(listOf("program 0 9"), calls)
    }

    @Test
    fun sendAllStopsAtABadMessage() {
        // A bad first byte gives ERROR; once a message has gone out, sendAll returns the 3 bytes
        // used before the F8 and sends nothing after it.
        assertEquals(MessageFromBytes.ERROR, MessageFromBytes.sendAll(listener, bytes(0xF8, 0x90, 60, 1)))
        assertEquals(3, MessageFromBytes.sendAll(listener, bytes(0x90, 60, 1, 0xF8, 0x80, 60, 0)))
        assertEquals(listOf("on 0 60 1"), calls)
    }
}
