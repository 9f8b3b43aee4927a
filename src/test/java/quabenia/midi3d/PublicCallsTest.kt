/*
 * Calls three public entry points directly and checks what each leaves behind: a line logged under
 * the MIDIBuffer tag, the messages logged under the MidiDriver tag, and the events and length of a
 * Sequence. ShadowLog collects the Android log, so the output can be read back as strings.
 */
package quabenia.midi3d

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import quabenia.midi3d.midi.MIDIBuffer
import quabenia.midi3d.midi.Sequence

/** Job 20: public calls that nothing in the app uses. */
@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {
    @Test
    fun addNoteLogsTheNote() {
        MIDIBuffer.Instance().addNote(2, 5, 0x64, 0x19)
        assertEquals(listOf("midi in: 2 64 19"), ShadowLog.getLogsForTag("MIDIBuffer").map { it.msg })
    }

    @Test
    fun panicSendsANoteOffForEveryNoteOnEveryChannel() {
        Player.instance.panic()
        val sent = synthMessages()
        // There is one note-off for each note number on each of the 16 channels, so 16 × 128 =
        // 2048 messages, running from channel 0 note 0 to channel 15 note 127.
        assertEquals(16 * 128, sent.size)
        assertEquals("80 00 00", sent.first())
        assertEquals("8F 7F 00", sent.last())
    }

    @Test
    fun createTestEventsBuildsItsPattern() {
        val sequence = Sequence()
        sequence.createTestEvents()
        assertEquals(20 * 64 * 2, sequence.events.size)
        assertEquals(38500L, sequence.length)
        val on = sequence.events.first { it.data1 == 2.toByte() && it.timestamp == 2000L }
        assertEquals(2500L, on.noteOff!!.timestamp)
        assertTrue(sequence.events.all { it.data1 % 2 == 0 })
    }
}
