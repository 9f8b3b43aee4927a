// Stand-in for the native synthesizer of org.billthefarmer:mididriver, which no registry here
// serves. It plays nothing: each message it is sent is logged under the tag "MidiDriver".
package org.billthefarmer.mididriver;

import android.util.Log;

public class MidiDriver {
    private static final String TAG = "MidiDriver";

    private OnMidiStartListener listener;
    private boolean started = false;

    public void setOnMidiStartListener(OnMidiStartListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the synth and then tells the listener, as the native driver does once it runs.
     */
    public void start() {
        started = true;
        if (listener != null) {
            listener.onMidiStart();
        }
    }

    public void stop() {
        started = false;
    }

    /**
     * Maximum voices, channels, sample rate and buffer size of this stand-in.
     */
    public int[] config() {
        return started ? new int[]{64, 2, 44100, 256} : null;
    }

    /**
     * Logs the message as hex bytes, for example "write 90 3C 7F".
     */
    public boolean write(byte[] message) {
        StringBuilder text = new StringBuilder("write");
        for (byte b : message) {
            text.append(String.format(" %02X", b));
        }
        Log.d(TAG, text.toString());
        return started;
    }

    public interface OnMidiStartListener {
        void onMidiStart();
    }
}
