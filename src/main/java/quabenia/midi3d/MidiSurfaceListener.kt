/*
 * Declares what a surface host must handle: display toggles, camera perspective and angle, channel
 * enabling, instrument choice, MIDI and Bluetooth setup, file opening, clearing and navigation.
 */
package quabenia.midi3d

interface MidiSurfaceListener {
    fun showBeats(isShowingBeats: Boolean)
    fun showBackground(isShowingBackground: Boolean)
    fun showStars(isShowingStars: Boolean)
    fun setCameraPerspective(perspective: Camera.Perspective)
    fun onClear()
    fun configureMidi()
    fun configureMidiOut()
    fun configureBluetooth()
    fun onAbout()
    fun showNotes()
    fun closeSettings()
    fun enableChannel(channel: Int, isEnabling: Boolean)
    fun selectInstrument(instrument: Int)
    fun setCameraAngle(xAngle: Float, yAngle: Float, zAngle: Float, axis: Camera.CameraAxis)
    fun openMIDIFile()
}
