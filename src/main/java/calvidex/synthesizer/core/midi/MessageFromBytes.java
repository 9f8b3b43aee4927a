/*
 * Parses raw bytes into MIDI channel messages and hands each one to a MidiListener callback. send
 * decodes one message at start and returns how many bytes it used or a negative code; its last
 * argument is the number of bytes available from start. sendAll calls send repeatedly and advances
 * by each result.
 */
package calvidex.synthesizer.core.midi;

public class MessageFromBytes {
    public static final int ERROR = -1;
    public static final int NEEDMOREBYTES = -2;

    public static int send(MidiListener listener, byte[] inbuf, int start, int end) {
        if (end == 0) {
            return 0;
        }
        // The 0xff mask turns the signed byte into 0..255; the high nibble is the command and the
        // low nibble the channel, so 0x93 gives cmd 0x90 and ch 3.
        int temp = inbuf[start] & 0xff;
        int cmd = temp & 0xf0;
        int ch = temp & 0xf;

        // System messages are not handled
        if (cmd == 0xf0) {
            return ERROR;
        } else if ((temp & 0x80) == 0) {
            // not a status byte
            return ERROR;
        }
        int bytesNeeded;

        // Masking with 0xe0 maps both 0xc0 and 0xd0 to 0xc0, so only those two take a single data
        // byte.
        if ((cmd & 0xe0) == 0xc0) { // it's program change or channel pressure
            bytesNeeded = 2;
        } else {
            bytesNeeded = 3;
        }
        if (end < bytesNeeded) {
            return NEEDMOREBYTES;
        }
        if ((inbuf[start + 1] & 0x80) != 0 || bytesNeeded > 2 && (inbuf[start + 2] & 0x80) != 0) {
            return ERROR;
        }
        switch (cmd) {
            case 0x80:
                listener.onNoteOff(ch, inbuf[start + 1], inbuf[start + 2]);
                break;
            case 0x90:
                listener.onNoteOn(ch, inbuf[start + 1], inbuf[start + 2]);
                break;
            case 0xa0:
                listener.onNoteAftertouch(ch, inbuf[start + 1], inbuf[start + 2]);
                break;
            case 0xb0:
                listener.onController(ch, inbuf[start + 1], inbuf[start + 2]);
                break;
            case 0xc0:
                listener.onProgramChange(ch, inbuf[start + 1]);
                break;
            case 0xd0:
                listener.onChannelAftertouch(ch, inbuf[start + 1]);
                break;
            case 0xe0:
                // Both data bytes passed the high-bit check, so this joins two 7-bit values into
                // 0..16383; bytes 0x00 0x40 give 8192.
                int x = inbuf[start + 1] + (inbuf[start + 2] << 7);
                listener.onPitchBend(ch, x);
                break;
        }
        return bytesNeeded;
    }

    public static int send(MidiListener listener, byte[] inbuf) {
        return send(listener, inbuf, 0, inbuf.length);
    }

    public static int sendAll(MidiListener listener, byte[] inbuf, int start, int end) {
        int index = 0;
        // The error code is returned only when the first message fails; a later failure, such as a
        // trailing partial message, stops the loop and returns the bytes consumed so far, so 90 3C
        // 64 C0 05 returns 5.
        while (index < end) {
            int got = send(listener, inbuf, start + index, end - index);
            if (got >= 0) {
                index += got;
            } else if (index == 0) {
                return got;
            } else {
                break;
            }
        }
        return index;
    }

    public static int sendAll(MidiListener listener, byte[] inbuf) {
        return sendAll(listener, inbuf, 0, inbuf.length);
    }
}
