// A MIDI device of the MidiServiceStandIn (the phone's MIDI service stand-in). Each port the app
// opens is a named pipe: what the app sends to an input port is read back into received(), and
// send(...) delivers bytes to the app through every output port it opened.
package standin;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiDeviceInfo;
import android.os.IBinder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StandInMidiDevice extends IMidiDeviceServer.Default {
    /** A packet on a port: its type (1 for data), the message, then an 8-byte timestamp. */
    private static final byte DATA_PACKET = 1;
    private static final int TIMESTAMP_SIZE = 8;

    public final MidiDeviceInfo info;
    private final List<RandomAccessFile> outputPorts = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    StandInMidiDevice(MidiDeviceInfo info) {
        this.info = info;
    }

    /** The messages the app has sent to this device, oldest first. */
    public List<byte[]> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Sends one message to the app through each opened output port, timestamped now (0). */
    public void send(byte... message) throws IOException {
        byte[] packet = new byte[1 + message.length + TIMESTAMP_SIZE];
        packet[0] = DATA_PACKET;
        System.arraycopy(message, 0, packet, 1, message.length);
        synchronized (outputPorts) {
            for (RandomAccessFile port : outputPorts) {
                port.write(packet);
            }
        }
    }

    @Override
    public FileDescriptor openInputPort(IBinder token, int portNumber) {
        RandomAccessFile[] pipe = pipe();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                int count;
                while ((count = pipe[1].read(buffer)) > 0) {
                    // A pipe may hand over several packets at once: the next one starts with the
                    // data type and a status byte, which no data byte or zero timestamp can be.
                    int start = 0;
                    for (int end = 1; end <= count; end++) {
                        if (end == count || end - start > 1 + TIMESTAMP_SIZE && end + 1 < count
                                && buffer[end] == DATA_PACKET && buffer[end + 1] < 0) {
                            if (buffer[start] == DATA_PACKET && end - start > 1 + TIMESTAMP_SIZE) {
                                received.add(Arrays.copyOfRange(buffer, start + 1, end - TIMESTAMP_SIZE));
                            }
                            start = end;
                        }
                    }
                }
            } catch (IOException e) {
                // the port was closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        return fd(pipe[0]);
    }

    @Override
    public FileDescriptor openOutputPort(IBinder token, int portNumber) {
        RandomAccessFile[] pipe = pipe();
        outputPorts.add(pipe[1]);
        return fd(pipe[0]);
    }

    @Override
    public MidiDeviceInfo getDeviceInfo() {
        return info;
    }

    /** Two ends of one named pipe: the app's and the device's. */
    private static RandomAccessFile[] pipe() {
        try {
            File path = File.createTempFile("midi-port", null);
            path.delete();
            if (new ProcessBuilder("mkfifo", path.getPath()).start().waitFor() != 0) {
                throw new IOException("mkfifo failed");
            }
            RandomAccessFile[] ends = {new RandomAccessFile(path, "rw"), new RandomAccessFile(path, "rw")};
            path.delete();
            return ends;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static FileDescriptor fd(RandomAccessFile file) {
        try {
            return file.getFD();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
