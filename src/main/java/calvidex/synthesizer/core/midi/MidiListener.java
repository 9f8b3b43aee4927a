package calvidex.synthesizer.core.midi;

/**
 * Receives the channel messages that MessageFromBytes decodes. Channels are 0 to 15; data values
 * are 0 to 127, and a pitch bend is the 14-bit value with 8192 at the centre.
 */
public interface MidiListener {
    void onNoteOff(int channel, int note, int velocity);

    void onNoteOn(int channel, int note, int velocity);

    void onNoteAftertouch(int channel, int note, int pressure);

    void onController(int channel, int controller, int value);

    void onProgramChange(int channel, int program);

    void onChannelAftertouch(int channel, int pressure);

    void onPitchBend(int channel, int value);
}
