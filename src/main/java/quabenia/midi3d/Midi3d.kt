/*
 * Creates the Settings instance and initialises the virtual MIDI client once per process, before
 * any activity starts.
 */
package quabenia.midi3d

import android.app.Application
import quabenia.midi3d.midi.MIDIVirtualClient

class Midi3d : Application() {
    override fun onCreate() {
        super.onCreate()
        Settings.createInstance(this)
        MIDIVirtualClient.Instance().initialize(this)
    }
}
