/*
 * Holds a MIDI sequence as a list of events timed in milliseconds, built from a parsed MidiFile or
 * from generated test notes. midiFileToSequence turns each track's tick deltas into timestamps
 * using the tempo changes collected so far. It passes events through addEvent, which keeps the
 * list in time order and tracks length, highest channel and note range, then pairs note-ons with
 * note-offs through linkNoteOffs. seekTo and notesAtPosition keep noteOns as the notes sounding at
 * position, changing it under this object's lock. clear returns every collection and range to its
 * default before a new load.
 */
package quabenia.midi3d.midi

import android.net.Uri
import quabenia.midi3d.Player
import calvidex.synthesizer.core.midi.MidiFile
import java.nio.ByteBuffer

class Sequence {
    private val TAG = Sequence::class.java.name
    private val defaultMaxChannel : Byte = 4
    private val defaultMaxNote: Byte = 70
    private val defaultMinNote: Byte = 50
    /**
     * 500 ms per beat from time and tick zero; it is always the first entry of tempoChanges after
     * construction or clear.
     */
    val defaultTempo = TempoChange(0,500,0)
    val events = mutableListOf<MIDIEvent>()
    var length : Long = 0
    var position: Long = 0
    var tempoChanges = mutableListOf(defaultTempo)
    var instrumentChanges = mutableListOf<MIDIEvent>()
    var name = ""
    var uri = Uri.parse("")
    var maxChannel = defaultMaxChannel
    var maxNote = defaultMaxNote
    var minNote = defaultMinNote
    val noteOns = mutableListOf<MIDIEvent>()
    /**
     * Last program number read for each channel 0..15, written when a program change is parsed.
     */
    val instrumentsPerChannel = IntArray(16)

    fun createTestEvents()
    {
        // 20 blocks 2000 ms apart, each turning on the 64 even notes 0..126 at full velocity and
        // off 500 ms later, so length ends at 19 * 2000 + 500 = 38500.
        for(i in 0L until 20L)
        {
            for(x in 0 .. 127 step 2)
            {
                val on = MIDIEvent(0x90.toByte(),x.toByte(),0x7F.toByte(),0 + (i * 2000))
                val off = MIDIEvent(0x80.toByte(),x.toByte(),0x7F.toByte(),500 + (i * 2000))
                events.add(on)
                events.add(off)
            }
        }
        length = events.last().timestamp
        linkNoteOffs()
    }

    fun isLoaded() = events.size > 0

    fun seekTo(position: Long)
    {
        // Seeks snap to 10 ms. A target below zero or at or past length is ignored. The sounding
        // notes are found anew, as notesAtPosition only adds notes after those it keeps.
        val newPosition = round(position)
        if(newPosition < length && newPosition >= 0)
        {
            this.position = newPosition
            synchronized(this) { noteOns.clear() }
            notesAtPosition()
        }
    }

    /**
     * For each channel, sends to the player the latest program change at or before timestamp;
     * channels with none are skipped.
     */
    fun instrumentsForTimestamp(timestamp: Long)
    {
        for(i in 0..15)
        {
            val event = instrumentChanges.findLast { it.channel == i.toByte() && it.timestamp <= timestamp }
            if(event != null)
            {
                Player.instance.sendMidi(event.status, event.data1)
            }
        }
    }

    /**
     * Only the first matching note-on in noteOns, the earliest added, receives the note-off.
     */
    fun linkNoteOff(event: MIDIEvent)
    {
        for(i in noteOns.indices)
        {
             if(noteOns[i].statusCode == 0x90.toByte() && noteOns[i].matches(event))
             {
                 noteOns[i].noteOff = event
                 break
             }
        }
    }

    /**
     * Scans the whole list, so when called after each track every earlier note-on is linked again
     * against the merged events.
     */
    fun linkNoteOffs()
    {
        for(i in events.indices)
        {
            if(events[i].statusCode == 0x90.toByte())
            {
                for(x in i until events.size)
                {
                    if(events[x].timestamp >= events[i].timestamp && events[x].isNoteOff && events[i].matches(events[x]))
                    {
                        events[i].noteOff = events[x]
                        break
                    }
                }
            }
        }
    }

    /**
     * Records the found index in the event's idx so a caller can step on from it; null when no
     * note-on lies before idx.
     */
    fun prevNoteOn(idx: Int) : MIDIEvent?
    {
        for(x in idx - 1 downTo  0)
        {
            if(events[x].statusCode == 0x90.toByte())
            {
                events[x].idx = x
                return events[x]
            }
        }
        return null
    }

    /**
     * Mirror of prevNoteOn, searching forward; null past the last note-on.
     */
    fun nextNoteOn(idx: Int) : MIDIEvent?
    {
        for(x in idx + 1 until events.size)
        {
            if(events[x].statusCode == 0x90.toByte())
            {
                events[x].idx = x
                return events[x]
            }
        }
        return null
    }

    /**
     * Drops kept notes that start after position or ended before it, then adds note-ons whose
     * note-off lies after position. E.g. a note from 1000 to 1500 is kept at 1200 and dropped at
     * 1600. A note ending exactly at position stays if already held but is not newly added, and a
     * note-on with no note-off is never added.
     */
    fun notesAtPosition()
    {
        synchronized(this)
        {
            noteOns.removeAll {
                (it.timestamp > position)
                    || (it.noteOff != null && it.noteOff!!.timestamp < position)
            }
            // Resumes after the last kept note, or at 0 when none are kept; the loop stops at the
            // first later note-on because events are time-sorted.
            for(i in (if(noteOns.isNotEmpty()) events.indexOf(noteOns.last()) else -1) + 1 until events.size)
            {
                if(events[i].statusCode == 0x90.toByte())
                {
                    if(events[i].timestamp <= position)
                    {
                        val noteOff = events[i].noteOff
                        if(noteOff != null && noteOff.timestamp > position)
                        {
                            noteOns.add(events[i])

                        }
                     }
                    else
                        break
                }
            }
        }
    }

    fun formattedPosition(): String {
        // Minutes, seconds and tenths: 83456 ms gives "01:23:4".
        return String.format("%02d:%02d:%01d", position / 60000, (position / 1000) % 60, (position % 1000) / 100)
    }


    /**
     * Milliseconds at the tempo change plus the ticks since it times ms per tick, snapped to 10
     * ms. E.g. a change at 1000 ms, tick 960, 0.5208 ms per tick, ticks 1440: 1000 + 480 * 0.5208
     * = 1250.
     */
    private fun computeTimestamp(lastTempoChange: TempoChange, ticks: Long, milliSecondsPerTick: Float): Long {
        return round((lastTempoChange.timestamp + ((ticks - lastTempoChange.ticks) * milliSecondsPerTick)).toLong())
    }

    fun midiFileToSequence(midiFile: MidiFile)
    {
        clear()
        val timePerBeat = midiFile.header.ticksPerBeat
        var lastTempoChange = defaultTempo
        // With 480 ticks per beat the default tempo gives 500 / 480 ≈ 1.042 ms per tick.
        var milliSecondsPerTick = (lastTempoChange.msPerBeat / timePerBeat.toFloat())
        var ticks : Long
        var timestamp : Long
        var nextTempoChange : Int
        maxChannel = 0
        minNote = 127
        maxNote = 0
        for(i in 0 until midiFile.trackCount) {
            val track = midiFile.getTrack(i)
            // Each track restarts from the first tempo change; changes read from earlier tracks
            // are applied by the loop below as their ticks are passed.
            if (tempoChanges.isNotEmpty())
                lastTempoChange = tempoChanges.first()
            milliSecondsPerTick =  (lastTempoChange.msPerBeat / timePerBeat.toFloat())
            nextTempoChange = 1
            ticks = 0
            timestamp = 0

            for(x in 0 until track.eventCount)
            {
                val event = track.getEvent(x)
                ticks += event.deltaTime
                timestamp = computeTimestamp(lastTempoChange, ticks, milliSecondsPerTick)
                // Meta events are never added to events; only tempo meta events are used.
                if(event.message[0] == 0xFF.toByte())
                {
                    if(event.message[1] == 0x51.toByte()) //tempo change
                    {
                        // The three tempo bytes form a big-endian microseconds-per-beat value,
                        // padded to eight bytes to read as a Long; integer division then drops
                        // sub-millisecond parts, e.g. 600000 µs becomes 600 ms.
                        val buf = ByteBuffer.wrap(byteArrayOf(0, 0, 0, 0, 0, event.message[3], event.message[4], event.message[5]))
                        var microSecondsPerBeat = buf.long
                        if(microSecondsPerBeat > 0)
                        {
                            microSecondsPerBeat /= 1000
                            lastTempoChange = TempoChange(timestamp, microSecondsPerBeat, ticks)
                            tempoChanges.add(lastTempoChange)
                            milliSecondsPerTick = (lastTempoChange.msPerBeat / timePerBeat.toFloat())
                        }
                    }
                }
                else {
                    // Every tempo change passed since the last event applies, not only the next one.
                    while(nextTempoChange < tempoChanges.size && ticks >= tempoChanges[nextTempoChange].ticks)
                    {
                        lastTempoChange = tempoChanges[nextTempoChange++]
                        milliSecondsPerTick = lastTempoChange.msPerBeat / timePerBeat.toFloat()
                        timestamp = computeTimestamp(lastTempoChange, ticks, milliSecondsPerTick)
                    }
                    // Three-byte channel messages such as note on and off; two-byte ones such as
                    // program change follow, and other lengths are dropped.
                    if (event.message.size == 3)
                    {
                        val midiEvent = MIDIEvent(event.message[0], event.message[1], event.message[2])
                        midiEvent.timestamp = timestamp
                        addEvent(midiEvent)
                    } else if (event.message.size == 2)
                    {

                        val midiEvent = MIDIEvent(event.message[0], event.message[1])
                        if (midiEvent.statusCode == 0xC0.toByte()) {
                            instrumentsPerChannel[midiEvent.channel.toInt()] = midiEvent.data1.toInt()
                            instrumentChanges.add(midiEvent)
                        }
                        midiEvent.timestamp = timestamp
                        addEvent(midiEvent)
                        if(midiEvent.timestamp > length)
                            length = midiEvent.timestamp
                    }
                }
            }
            // Linking after each track covers note-offs that track added.
            linkNoteOffs()
        }
    }

    /**
     * Inserts before the first event with a later timestamp, so events of one timestamp keep the
     * order they are added in.
     */
    fun addEvent(event: MIDIEvent)
    {
        var added = false
        for(y in events.indices)
        {
            if(events[y].timestamp > event.timestamp)
            {
                events.add(y,event)
                added = true
                break
            }
        }
        if(!added)
            events.add(event)
        if(event.timestamp > length)
            length = event.timestamp
        // Range fields grow only from note-ons; midiFileToSequence first sets them to 0, 127 and 0
        // so the file's notes define them.
        if(event.statusCode == 0x90.toByte())
        {
            if(event.channel > maxChannel)
                maxChannel = event.channel
            if(event.data1 > maxNote)
                maxNote = event.data1
            if(event.data1 < minNote)
                minNote = event.data1
        }
    }

    /**
     * Rounds to the nearest 10 with halves up: 1234 gives 1230, 1235 gives 1240.
     */
    fun round(timestamp: Long): Long
    {
        val mod = timestamp % 10
        return timestamp - mod + (if(mod >= 5) 10 else 0)
    }

    fun clear()
    {
        // tempoChanges gets defaultTempo back so index 0 holds it, which lets midiFileToSequence
        // begin each track at nextTempoChange = 1.
        instrumentChanges.clear()
        tempoChanges.clear()
        tempoChanges.add(defaultTempo)
        noteOns.clear()
        maxChannel = defaultMaxChannel
        maxNote = defaultMaxNote
        minNote = defaultMinNote
        length = 0
        events.clear()
        name = ""
        uri = Uri.parse("")


    }
}
