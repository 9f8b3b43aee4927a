/*
 * Receives Player callbacks for state changes, triggered control events and generated events.
 */
package quabenia.midi3d

import quabenia.midi3d.midi.MIDIEvent

interface PlayerListener {
    fun onPlayerStateChanged(state: Player.State)

    fun onEventTriggered(ev: MIDIEvent)

    fun onEventCreated(ev: MIDIEvent)
}
