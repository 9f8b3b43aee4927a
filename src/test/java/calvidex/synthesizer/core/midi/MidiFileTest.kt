/*
 * Builds small files with Smf and reads them back through MidiFile, checking header values, delta
 * times and message bytes. It also checks that system exclusive events and unknown chunks are
 * stepped over, and that broken input fails with IOException.
 */
package calvidex.synthesizer.core.midi

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import quabenia.midi3d.Smf
import quabenia.midi3d.Smf.ev
import java.io.IOException

class MidiFileTest {
    private fun read(bytes: ByteArray) = MidiFile(bytes.inputStream())

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun readsHeaderTracksDeltaTimesRunningStatusAndMetaEvents() {
        // In the second track, the events at 200 and 0x81 ticks and the last one use running
        // status; the 0x81-tick delta needs two bytes.
        val file = read(Smf.file(96,
            Smf.track(Smf.tempo(0, 600000)),
            Smf.track(ev(0, 0xC2, 5), ev(0, 0x92, 60, 100), ev(200, 62, 90), ev(0x81, 60, 0), ev(10, 0xD2, 30), ev(1, 40))))

        assertEquals(96, file.header.ticksPerBeat)
        assertEquals(2, file.trackCount)
        val tempo = file.getTrack(0).getEvent(0)
        assertArrayEquals(bytes(0xFF, 0x51, 3, 0x09, 0x27, 0xC0), tempo.message)

        val track = file.getTrack(1)
        // Six written events plus an end-of-track meta event, read back at index 6.
        assertEquals(7, track.eventCount)
        assertEquals(listOf(0L, 0L, 200L, 0x81L, 10L, 1L, 0L), (0 until 7).map { track.getEvent(it).deltaTime })
        assertArrayEquals(bytes(0xC2, 5), track.getEvent(0).message)
        assertArrayEquals(bytes(0x92, 62, 90), track.getEvent(2).message)
        assertArrayEquals(bytes(0x92, 60, 0), track.getEvent(3).message)
        assertArrayEquals(bytes(0xD2, 40), track.getEvent(5).message)
        assertArrayEquals(bytes(0xFF, 0x2F, 0), track.getEvent(6).message)
    }

    @Test
    fun stepsOverSystemExclusiveKeepingItsDeltaTimeAndSkipsUnknownChunks() {
        val alien = "XTRA".toByteArray() + bytes(0, 0, 0, 2, 1, 2)
        val file = read(Smf.file(480, Smf.track(ev(100, 0xF0, 3, 0x7E, 0x09, 0xF7), ev(20, 0x90, 60, 1))).let {
            // The first 14 bytes are the header, so the XTRA chunk goes in before the track; byte
            // 11 is the low byte of the track count.
            it.copyOfRange(0, 14) + alien + it.copyOfRange(14, it.size)
        }.also { it[11] = 1 })

        val track = file.getTrack(0)
        assertEquals(2, track.eventCount)
        assertEquals(120L, track.getEvent(0).deltaTime)
        assertArrayEquals(bytes(0x90, 60, 1), track.getEvent(0).message)
    }

    @Test
    fun rejectsWhatIsNotAWholeMidiFile() {
        val good = Smf.file(480, Smf.track(ev(0, 0x90, 60, 100)))
        for (bad in listOf("RIFF....".toByteArray() + good,
                           good.copyOf(good.size - 2),
                           Smf.file(480, Smf.track(ev(0, 60, 100))))) {
            try {
                read(bad)
                // AssertionError is not an IOException, so a read that succeeds fails the test.
                throw AssertionError("read " + bad.size + " bytes")
            } catch (expected: IOException) {
            }
        }
    }
}
