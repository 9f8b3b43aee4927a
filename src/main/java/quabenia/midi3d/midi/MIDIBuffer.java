/*
 * Keeps note state for six strings behind a lazily created shared instance, with a list of
 * MIDIEvent objects and a ringing flag per string; addNote only logs its arguments.
 */
package quabenia.midi3d.midi;

import android.util.Log;

import java.util.LinkedList;

public class MIDIBuffer {
    private static String LOG_TAG = MIDIBuffer.class.getSimpleName();

    private static MIDIBuffer instance = null;
    private final int DefaultVelocity=127;

    private Object[] notes = null; //an array (per string) of linked lists
    private boolean[] ringing = null; //ringing state per string

    private boolean isTriggering = false;

    public static MIDIBuffer Instance() {
        if (instance == null) {
            instance = new MIDIBuffer();
        }

        return instance;
    }

    public MIDIBuffer() {
        // Indexes 0 to 5 serve as string numbers, so stringNumber must be below 6.
        this.notes = new Object[6];
        this.ringing = new boolean[6];

        for (int i = 0; i < 6; i++) {
            this.notes[i] = new LinkedList();
            this.ringing[i] = false;
        }
    }

    public synchronized void addNote(byte stringNumber, byte fret, byte velocity, byte instrument) {
        try {
            // Only stringNumber, velocity and instrument are logged; fret is left out.
            Log.d(LOG_TAG, String.format("midi in: %x %x %x", stringNumber, velocity, instrument));
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    private synchronized void sendNoteOffForString(byte stringNumber){
        LinkedList list = (LinkedList) notes[stringNumber];
        // Takes the newest event on the string, so the list must not be empty.
        MIDIEvent lastMessage =  (MIDIEvent)list.get(list.size()-1);
        //the note off event is built but not sent anywhere
        MIDIEvent noteOffEvent = new MIDIEvent(lastMessage.getStatus(), lastMessage.getData1(), (byte)0);
    }

}
