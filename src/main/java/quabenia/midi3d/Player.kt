package quabenia.midi3d

import android.util.Log

import quabenia.midi3d.midi.MIDIEvent
import quabenia.midi3d.midi.MIDIVirtualClient
import quabenia.midi3d.midi.Sequence

import java.util.Timer
import java.util.TimerTask

import org.billthefarmer.mididriver.MidiDriver

/**
 * Single shared player. While RUNNING, a Timer thread advances sequence.position by 10 every 10
 * ms, plays events and calls the listener.
 */
class Player : MidiDriver.OnMidiStartListener{

    private val TAG = Player::class.java.name

    enum class State{
        PAUSED,
        RUNNING
    }

    companion object {
        val instance = Player()
    }

    var listener : PlayerListener? = null

    val sequence : Sequence = Sequence()
    val channelsEnabled = booleanArrayOf(true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,true)
    /**
     * Starts as PAUSED with no timer scheduled, so the first play() call starts playing.
     */
    var state : State = State.PAUSED

    private var timer: Timer = Timer()

    // MIDI driver
    private val midi = MidiDriver()

    // Player needs to keep cursor on current MIDI event
    private var currentIdx : Int = 0

    // When set, events are generated while playing
    private var isMockingEvents = false

    // Toggles between playing and paused
    fun play() {

        // Stop current note playing (if any)
        // Move cursor to beginning
        if (state == State.RUNNING) {
            pause()
        } else {
            state = State.RUNNING
            listener?.onPlayerStateChanged(state)
            currentIdx = 0
            sequence.instrumentsForTimestamp(sequence.position)

            // Start timer
            executePlay()
        }
    }


    fun stop() {
        if (state == Player.State.PAUSED && sequence.position == 0L) {
            return
        }

        // This reads noteOns, so it must run before they are cleared below.
        stopAllActiveNotes()
        currentIdx = 0
        timer.cancel()
        state = Player.State.PAUSED
        sequence.position = 0L
        // noteOns is read under the sequence lock, and pause() can also reach it from the timer
        // thread.
        synchronized(sequence) {
            sequence.noteOns.clear()
        }
        listener?.onPlayerStateChanged(state)
    }

    fun pause() {
        if (state == Player.State.PAUSED) {
            return
        }

        stopAllActiveNotes()
        // Position is kept so play() resumes from it. The scan then restarts at index 0 and passes
        // over earlier events without playing them.
        currentIdx = 0
        timer.cancel()
        state = Player.State.PAUSED
        listener?.onPlayerStateChanged(state)
    }

    fun isPlaying() : Boolean {
        return state == Player.State.RUNNING
    }

    // timer logic to play a sequence
    private fun executePlay() {
        // A cancelled Timer cannot be scheduled again, so each start needs a fresh one.
        timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {

                var i = currentIdx
                val size = sequence.events.size
                // Only events whose timestamp equals position exactly are played. The scan stops
                // at the first later event, so events must be in timestamp order.
                while (i < size) {

                    val ev = sequence.events[i]
                    if (ev.timestamp == sequence.position) {
                        currentIdx += 1
                        playEvent(ev)

                        // Pitch bend and control change events are reported to the listener
                        if (ev.statusCode.toInt() == -32 || ev.statusCode.toInt() == -80) {
                            listener?.onEventTriggered(ev)
                        }
                    } else if (ev.timestamp > sequence.position) {
                        break
                    }
                    i++
                }

                // Stop if no MIDI device is connected and the end of the sequence is reached
                val client = MIDIVirtualClient.Instance()
                // With a MIDI device connected, playback never pauses itself at the end and
                // position keeps growing.
                if (!client.isMIDIDeviceConnected() && (currentIdx == sequence.events.size || sequence.position >= sequence.length)) {
                    // stop timer and send noteOffs for all noteOns
                    pause()
                }

                // When pause() ran above, the timer is cancelled but this run still finishes, so
                // position advances and mock events fire once more.
                sequence.position += 10

                // Generate mock events when enabled
                if (isMockingEvents) {
                    generateEvent()
                }

            }
        }, 0, 10)
    }

    /**
     * A note sounds while noteOn.timestamp <= position < noteOff.timestamp. With no linked noteOff
     * it counts as sounding from its start on.
     */
    fun isPlayingNote(noteOn : MIDIEvent) : Boolean {
        if (sequence.position >= noteOn.timestamp) {
            if (noteOn.noteOff == null || sequence.position < noteOn.noteOff!!.timestamp){
                return true
            }
        }
        return false
    }

    private fun generateEvent() {

        /* Note On / Note Off */
        var evNote : MIDIEvent

        // As position steps by 10 from 0, note 62 goes off at 0, 3000, 6000 and on at 1500, 4500.
        if (sequence.position % 1500 == 0L) {
            if (sequence.position % 3000 == 0L) {
                // NOTE OFF
                evNote = MIDIEvent((-125).toByte(), 62.toByte(), 0)
                evNote.timestamp = sequence.position
                sequence.events.add(evNote)
                // Linking is redone only after adding a note off.
                sequence.linkNoteOffs()
                playEvent(evNote)
                listener?.onEventCreated(evNote)

            } else {
                // NOTE ON
                evNote = MIDIEvent((-109).toByte(), 62.toByte(), 127.toByte())
                evNote.timestamp = sequence.position
                sequence.events.add(evNote)
                playEvent(evNote)
                listener?.onEventCreated(evNote)
            }
        }

        /* Pitch Bend */
        var evBend : MIDIEvent
        // Bend goes up at multiples of 2000 and returns to 8192, the 14-bit centre, at 2500, 5000
        // and 7500. At 10000 the bend-up branch wins. Bends are not added to sequence.events.
        if (sequence.position % 2000 == 0L) {
            // Bend up
            evBend = MIDIEvent((-29).toByte(), 0.toByte(), 0.toByte())
            evBend.setPitchBendValue(12288)
            evBend.timestamp = sequence.position
            playEvent(evBend)
            listener?.onEventCreated(evBend)
        } else if (sequence.position % 2500 == 0L) {
            // Back to center
            evBend = MIDIEvent((-29).toByte(), 0.toByte(), 0.toByte())
            evBend.setPitchBendValue(8192)
            evBend.timestamp = sequence.position
            playEvent(evBend)
            listener?.onEventCreated(evBend)
        }
    }

    fun stopSynth()
    {
        midi.stop()
    }

    fun startSynth() {
        // Start the MidiDriver instance.
        midi.setOnMidiStartListener(this)
        midi.start()
    }

    private fun stopAllActiveNotes() {
        sequence.notesAtPosition()
        synchronized(sequence){
            for (noteOn in sequence.noteOns){
                val noteOff = noteOn.noteOff
                if (noteOff != null) {
                    playEvent(noteOff)
                }
            }
        }
    }

    fun sendMidi(m : Byte, n : Byte)
    {
        val msg = byteArrayOf(m,n)
        midi.write(msg)
    }

    fun sendMidi(m : Byte, n : Byte, v : Byte) {
        val msg = byteArrayOf(m,n,v)
        midi.write(msg)
    }

    fun selectInstrument(instChosen : Byte) {

        fun setInstrument(channel : Int, inst : Byte) {
            sequence.instrumentsPerChannel[channel] = inst.toInt()
            // -64 + channel is 0xC0 plus the channel, a program change. For example, channel 2
            // gives 0xC2.
            sendMidi((-64 + channel).toByte(), inst)
        }

        if (Settings.instance.instrumentChannel == Settings.ALL_CHANNELS) {

            // Send to all channels
            for (i in 0..15) {
                setInstrument(i, instChosen)
            }
        } else {

            // Send only to selected channel, send channel's actual instrument to all other channels
            for (i in 0..15) {
                if (i == Settings.instance.instrumentChannel) {
                    setInstrument(Settings.instance.instrumentChannel, instChosen)
                } else {
                    // Every other channel gets its stored instrument re-sent, so all 16 channels
                    // receive a program change on each call.
                    setInstrument(i, sequence.instrumentsPerChannel[i].toByte())
                }
            }
        }
    }

    override fun onMidiStart() {

        // The default instrument is applied only when no sequence is loaded, so a loaded sequence
        // keeps its own instruments.
        if (!sequence.isLoaded()) {
            selectInstrument(Settings.instance.instrument.toByte())
        }

        // Throws if the driver returns no config.
        val config = midi.config()!!
        Log.d(TAG, String.format("%d %d %d %d",
                config[0], config[1], config[2], config[3]))
    }

    fun playEvent(ev : MIDIEvent) {
        // With audio off nothing reaches the synth, but listener callbacks still fire.
        if (!Settings.instance.isAudioEnabled) {
            return
        }

        // Program change messages carry a single data byte
        if (ev.statusCode.toInt() == -64) {
            sendMidi(ev.status, ev.data1)
        } else {
            sendMidi(ev.status, ev.data1, ev.data2)
        }
    }

    /**
     * Sends a note off for every note on every channel.
     */
    fun panic() {
        for (i in 0..15) {
            for (note in 0..127) {
                // i + 128 gives note-off status 0x80..0x8F, so this sends 16 × 128 = 2048
                // messages.
                sendMidi((i + 128).toByte(), note.toByte(), 0)
            }
        }
    }
}
