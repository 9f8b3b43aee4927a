/*
 * Builds MIDI files with Smf, parses them into a Sequence and checks three things: tempo-aware
 * timestamps, note-off linking from a file and from live events, and seeking.
 */
package quabenia.midi3d

import calvidex.synthesizer.core.midi.MidiFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import quabenia.midi3d.Smf.ev
import quabenia.midi3d.midi.MIDIEvent
import quabenia.midi3d.midi.Sequence

@RunWith(RobolectricTestRunner::class)
class SequenceTest {
    private fun load(bytes: ByteArray) = Sequence().apply { midiFileToSequence(MidiFile(bytes.inputStream())) }

    @Test
    fun tempoChangesInTheFirstTrackTimeTheNotesOfTheOthers() {
        // 120 bpm, then 240 bpm from tick 960 (1000 ms); the second track's first note comes after both.
        val sequence = load(Smf.file(480,
            Smf.track(Smf.tempo(0, 500000), Smf.tempo(960, 250000)),
            Smf.track(ev(1440, 0x90, 60, 100), ev(480, 0x80, 60, 0), ev(480, 0x90, 62, 100), ev(0, 0x80, 62, 0))))

        // Tick 1440 is 960 ticks at 120 bpm (1000 ms) plus 480 ticks at 240 bpm (250 ms), giving
        // 1250 ms. Each later 480 ticks adds 250 ms, and the last note-off has delta 0.
        assertEquals(listOf(1250L, 1500L, 1750L, 1750L), sequence.events.map { it.timestamp })
        assertEquals(listOf(0L, 0L, 1000L), sequence.tempoChanges.map { it.timestamp })
        assertEquals(250L, sequence.tempoChanges.last().msPerBeat)
        assertEquals(1750L, sequence.length)
    }

    @Test
    fun noteOffsLinkToTheNextMatchingNoteOnTheSameChannel() {
        val sequence = load(Smf.file(480, Smf.track(
            ev(0, 0x90, 60, 100), ev(0, 0x91, 60, 100), ev(480, 0x81, 60, 0), ev(480, 0x90, 60, 0))))
        val on0 = sequence.events.single { it.status == 0x90.toByte() && it.data2 > 0 }
        val on1 = sequence.events.single { it.status == 0x91.toByte() }
        assertEquals(1000L, on0.noteOff!!.timestamp)
        assertEquals(0.toByte(), on0.noteOff!!.channel)
        assertEquals(500L, on1.noteOff!!.timestamp)

        // A live note-off pairs with the sounding note-on it matches.
        val live = Sequence()
        val on = MIDIEvent(0x93.toByte(), 70, 100)
        live.noteOns.add(on)
        // Note 71 matches no sounding note, so nothing is linked.
        live.linkNoteOff(MIDIEvent(0x83.toByte(), 71, 0))
        assertNull(on.noteOff)
        val off = MIDIEvent(0x83.toByte(), 70, 0)
        live.linkNoteOff(off)
        assertSame(off, on.noteOff)
    }

    @Test
    fun seeksSnapToTenMillisecondsWithinTheSequenceAndFindTheSoundingNotes() {
        val sequence = load(Smf.twoNotes())
        sequence.seekTo(734)
        // 734 ms snaps down to 730 ms. At that point note 60 (0 to 500 ms) has ended and note 64
        // (500 to 1000 ms) is sounding.
        assertEquals(730L, sequence.position)
        assertEquals(listOf(64.toByte()), sequence.noteOns.map { it.data1 })
        assertEquals("00:00:7", sequence.formattedPosition())

        for (outside in listOf(-10L, 1000L, 5000L)) {
            sequence.seekTo(outside)
            // Each of these lies outside the sequence, counting its 1000 ms length as outside, so
            // the position is left at 730.
            assertEquals(730L, sequence.position)
        }
        sequence.seekTo(0)
        assertEquals(listOf(60.toByte()), sequence.noteOns.map { it.data1 })

        // Back from where only the long note sounds, to where the note before it sounds too.
        val held = load(Smf.file(480, Smf.track(ev(0, 0x90, 60, 100), ev(240, 0x90, 67, 100), ev(720, 0x80, 60, 0), ev(3840, 0x80, 67, 0))))
        held.seekTo(3000)
        held.seekTo(700)
        assertEquals(listOf(60.toByte(), 67.toByte()), held.noteOns.map { it.data1 })
    }
}
