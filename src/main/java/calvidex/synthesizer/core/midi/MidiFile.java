/*
 * Parses a whole Standard MIDI File from a stream into memory in one pass. The constructor checks
 * the MThd chunk, keeps its fields in header, then reads chunks until it holds as many MTrk tracks
 * as the header declares. Each Track parses its chunk bytes as it is built, moving one shared
 * cursor through next, readVariableLength and copy, so all events are ready before getTrack
 * returns. A wrong magic number, a stream that ends early or malformed track data ends
 * construction with an IOException.
 */
package calvidex.synthesizer.core.midi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Standard MIDI File (format 0 or 1). Each event keeps its delta time in ticks and its
 * bytes: channel messages whole (running status expanded), meta events as FF, type, length and
 * data. System exclusive events are stepped over, their delta time carried to the next event.
 */
public class MidiFile {
    public final Header header = new Header();
    private final List<Track> tracks = new ArrayList<>();

    public MidiFile(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        if (in.readInt() != 0x4D546864) { // "MThd"
            throw new IOException("Not a MIDI file");
        }
        // The header length counts the bytes after it; only the first six are read and the rest
        // skipped, so a longer header still leaves the stream at the first chunk.
        int headerLength = in.readInt();
        header.format = in.readUnsignedShort();
        header.trackCount = in.readUnsignedShort();
        header.ticksPerBeat = in.readUnsignedShort();
        in.skipBytes(headerLength - 6);

        // Foreign chunks are read and dropped without counting, so the loop runs until trackCount
        // MTrk chunks are found; a stream that ends first makes readInt or readFully throw
        // EOFException, and a trackCount of 0 reads no chunk.
        while (tracks.size() < header.trackCount) {
            int chunkType = in.readInt();
            byte[] chunk = new byte[in.readInt()];
            in.readFully(chunk);
            // Chunks other than "MTrk" are skipped, as the format allows.
            if (chunkType == 0x4D54726B) {
                tracks.add(new Track(chunk));
            }
        }
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public Track getTrack(int index) {
        return tracks.get(index);
    }

    public static class Header {
        public int format;
        public int trackCount;
        public int ticksPerBeat;
    }

    public static class Event {
        public final long deltaTime;
        public final byte[] message;

        Event(long deltaTime, byte[] message) {
            this.deltaTime = deltaTime;
            this.message = message;
        }
    }

    public static class Track {
        private final List<Event> events = new ArrayList<>();
        private final byte[] data;
        /**
         * Cursor into data shared by next, readVariableLength and copy; only the constructor moves
         * it.
         */
        private int index = 0;

        Track(byte[] data) throws IOException {
            this.data = data;
            // A value of 0 means no channel status has been seen yet; meta and system exclusive
            // events leave it unchanged.
            int runningStatus = 0;
            long carriedTicks = 0;
            while (index < data.length) {
                // Ticks of a skipped system exclusive event are added here: a sysex at delta 100
                // followed by a note at delta 20 gives the note 120.
                long deltaTime = carriedTicks + readVariableLength();
                carriedTicks = 0;
                int status = next();
                if (status == 0xFF) {
                    // start points back at the FF byte, so the copy holds FF, type, length and
                    // data; for FF 51 03 09 27 C0 the cursor ends six bytes past start.
                    int start = index - 1;
                    next(); // type
                    int length = (int) readVariableLength();
                    index += length;
                    events.add(new Event(deltaTime, copy(start, index)));
                } else if (status == 0xF0 || status == 0xF7) {
                    int length = (int) readVariableLength();
                    // The cursor may jump past the chunk end here; the check after the loop
                    // reports it.
                    index += length;
                    carriedTicks = deltaTime;
                } else {
                    if (status < 0x80) {
                        // Running status: this byte is already the first data byte.
                        if (runningStatus == 0) {
                            throw new IOException("Data byte without a status byte");
                        }
                        // Stepping back lets the loop below read this byte again as the first data
                        // byte.
                        index--;
                        status = runningStatus;
                    } else if (status >= 0xF0) {
                        throw new IOException(String.format("Unexpected status %02X", status));
                    }
                    runningStatus = status;
                    // Program change and channel pressure carry one data byte, the others two.
                    byte[] message = new byte[(status & 0xE0) == 0xC0 ? 2 : 3];
                    message[0] = (byte) status;
                    for (int i = 1; i < message.length; i++) {
                        message[i] = (byte) next();
                    }
                    events.add(new Event(deltaTime, message));
                }
            }
            // A system exclusive length that runs past the chunk ends the loop with index beyond
            // the end, and this check reports it.
            if (index > data.length) {
                throw new IOException("Track ends inside an event");
            }
        }

        private int next() throws IOException {
            if (index >= data.length) {
                throw new IOException("Track ends inside an event");
            }
            // Masking turns Java's signed byte into 0 to 255, so comparisons with 0xFF, 0xF0 and
            // 0x80 work.
            return data[index++] & 0xFF;
        }

        /**
         * Seven bits per byte, most significant first, continuing while the top bit is set: 81 48
         * gives (1 << 7) | 0x48 = 200, and a single 00 gives 0.
         */
        private long readVariableLength() throws IOException {
            long value = 0;
            int b;
            do {
                b = next();
                value = (value << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
            return value;
        }

        private byte[] copy(int from, int to) throws IOException {
            // Only meta events come here; their declared length is checked against the chunk
            // before anything is copied.
            if (to > data.length) {
                throw new IOException("Track ends inside an event");
            }
            byte[] bytes = new byte[to - from];
            System.arraycopy(data, from, bytes, 0, bytes.length);
            return bytes;
        }

        public int getEventCount() {
            return events.size();
        }

        public Event getEvent(int index) {
            return events.get(index);
        }
    }
}
