/*
 * Connects the app to Android MIDI devices through one shared object that is both a MidiReceiver
 * and the open-device callback. initialize fetches the MidiManager, registers
 * deviceCallbackListener and opens present devices with output ports. Every open result lands in
 * onDeviceOpened, which keeps the device as a send target or connects its output port 0 to this
 * receiver. onSend forwards received messages to each OnMIDIReceived listener, and sendMessage
 * writes to every kept target. initialize must run first, since the other methods use midiManager.
 */
package quabenia.midi3d.midi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiReceiver;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MIDIVirtualClient extends MidiReceiver implements MidiManager.OnDeviceOpenedListener {

    private static MIDIVirtualClient instance = null;

    private static String TAG = MIDIVirtualClient.class.getSimpleName();
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the instance, and
     * device callbacks are posted to that thread.
     */
    private Handler handler = new Handler();
    private MidiDeviceInfo usbInputDevice = null;

    /**
     * Filled when a send target is requested; the two lists below fill only when its open
     * completes.
     */
    public LinkedList<MidiDeviceInfo> selectedDevices = new LinkedList<MidiDeviceInfo>();
    private LinkedList<MidiDevice> selectedOutputMIDIDevices = new LinkedList<MidiDevice>();
    private LinkedList<MidiInputPort> outputPorts = new LinkedList<MidiInputPort>();

    //ble
    public BluetoothDevice selectedBLEDevice=null;
    private MidiDevice BLEMIDIDevice = null;

    public MidiManager midiManager = null;
    public Context applicationContext;
    public ArrayList<OnMIDIReceived> midiListeners = new ArrayList<>();
    public BLEConnectionListener connectionListener = null;

    public static MIDIVirtualClient Instance() {
        if (instance == null) {
            instance = new MIDIVirtualClient();
        }
        return instance;
    }

    public void initialize(Context applicationContext) {
        this.applicationContext = applicationContext;
        initMidiManager();

    }

    @Override
    public void onDeviceOpened(MidiDevice midiDevice) {
        Log.d(TAG, "Device Opened");
        //add to list, now that it is connected
        if (selectedDevices.contains(midiDevice.getInfo())) {
            //output devices
            selectedOutputMIDIDevices.add(midiDevice);
            outputPorts.add(midiDevice.openInputPort(0));
        } else if ((midiDevice.getInfo() != null) && (midiDevice.getInfo().getType() == MidiDeviceInfo.TYPE_USB)) {
            //input device (usb)
            midiDevice.openOutputPort(0).connect(this);
        } else if (midiDevice.getInfo() != null){
            // Any other opened non-USB device lands here, whatever its transport, and becomes the
            // BLE device.
            BLEMIDIDevice=midiDevice;
            midiDevice.openOutputPort(0).connect(this); //connect ble
            if(connectionListener!=null){
                this.connectionListener.onBLEConnected();
            }
        }
    }

    MidiManager.DeviceCallback deviceCallbackListener = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceRemoved(MidiDeviceInfo midiDeviceInfo) {
            super.onDeviceRemoved(midiDeviceInfo);
            Log.d(TAG, String.format("device removed %s", midiDeviceInfo.getProperties().getString("name")));

            //remove from a list, after it is disconnected
            if (midiDeviceInfo.getType() == MidiDeviceInfo.TYPE_USB) {
                usbInputDevice = null;
            }
            else {
                // Clearing both fields before notifying makes isBLEMIDIConnected read false inside
                // the listener.
                if(BLEMIDIDevice!=null && BLEMIDIDevice.getInfo().getId()==midiDeviceInfo.getId()){
                    BLEMIDIDevice=null;
                    selectedBLEDevice=null;

                    if(connectionListener!=null){
                        connectionListener.onBLEDisconnected();
                    }
                }
            }
        }

        @Override
        public void onDeviceAdded(MidiDeviceInfo midiDeviceInfo) {
            super.onDeviceAdded(midiDeviceInfo);

            //automatically connect to usb devices
            if (midiDeviceInfo.getType() == MidiDeviceInfo.TYPE_USB) {
                usbInputDevice = midiDeviceInfo;
                midiManager.openDevice(usbInputDevice, MIDIVirtualClient.this, handler);
            }
        }
    };

    @Override
    public void onSend(byte[] bytes, int offset, int count, long timestamp) throws IOException {

        Log.d(TAG, "MIDI RECEIVED");

        //check if note?
        boolean isMessage = false;
        // This is an exclusive end index, not a count: offset 4 with count 3 scans indexes 4 to 6.
        int numberOfBytesToUse = count + offset;
        for (int b = offset; b < numberOfBytesToUse; b++) {

            if ((bytes[b] & 0b10000000) == 0b10000000) {
                //new message!
                Log.d(TAG, String.format("Message: %x", bytes[b]));

                isMessage = true;

                // The int mask drops the byte's sign extension: (byte)0x93 is -109, and -109 &
                // 0xF0 gives 0x90.
                switch (bytes[b] & 0b11110000) {

                    // Only pitch bend, note on, note off and controller are forwarded, as three
                    // bytes; aftertouch, program change and system messages are skipped.
                    case 0b11100000:
                    case 0b10010000:
                    case 0b10000000:
                    case 0b10110000:
                        //message
                        if (b + 2 < numberOfBytesToUse) {
                            noteReceived(bytes[b], bytes[b + 1], bytes[b + 2]);
                        }
                        break;
                }


            } else {
                // Data bytes are visited too, but they only reach this logging branch, which
                // isMessage limits to bytes after a status byte.
                if (isMessage) {
                    Log.d(TAG, String.format("Operand: %x", bytes[b]));
                }
            }
        }
    }

    public boolean isMIDIDeviceConnected(){
        return usbInputDevice!=null||isBLEMIDIConnected();
    }

    public boolean isBLEMIDIConnected(){
        // selectedBLEDevice is set when the open is requested and BLEMIDIDevice when
        // onDeviceOpened runs, so this is true only once both have happened.
        return BLEMIDIDevice!=null && selectedBLEDevice!=null;
    }

    private void noteReceived(byte status, byte data1, byte data2) {
        for (int x=0; x<this.midiListeners.size();x++){
            this.midiListeners.get(x).onEventReceived(status, data1, data2);
        }
    }

    private void configReceived(byte[] config){
        for (int x=0; x<this.midiListeners.size();x++){
            this.midiListeners.get(x).onConfigReceived(config);
        }
    }

    public void disconnectBLEDevice() {
        if(BLEMIDIDevice!=null){
            try {
                BLEMIDIDevice.close(); //closes connection
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Both fields are cleared even when close fails, so isBLEMIDIConnected reads false
        // afterwards.
        BLEMIDIDevice=null;
        selectedBLEDevice=null;
    }

    public void openBluetoothDevice(BluetoothDevice selectedDevice) {

        // The open completes later; its result arrives in onDeviceOpened.
        midiManager.openBluetoothDevice(selectedDevice, MIDIVirtualClient.this, handler);
        this.selectedBLEDevice=selectedDevice;
    }

    public void openSelectedDevice(MidiDeviceInfo midiDeviceInfo) {
        // Added before opening so onDeviceOpened can recognize the device as a send target.
        selectedDevices.add(midiDeviceInfo);
        if (midiDeviceInfo.getType() == MidiDeviceInfo.TYPE_USB) {
        }

        //handle the rest
        midiManager.openDevice(midiDeviceInfo, MIDIVirtualClient.this, handler);

    }

    private void initMidiManager() {

        midiManager = (MidiManager) applicationContext.getSystemService(Context.MIDI_SERVICE);


        //register a listener each time a device is attached or connected
        midiManager.registerDeviceCallback(deviceCallbackListener, handler);


        //connect to existing devices
        MidiDeviceInfo[] devices = midiManager.getDevices();
        for (int d = 0; d < devices.length; d++) {
            // Any device with output ports is opened and stored in usbInputDevice, whatever its
            // type; with two such devices the second stays stored.
            int outputPorts = devices[d].getOutputPortCount();

            if (outputPorts > 0) {
                //input?
                this.usbInputDevice = devices[d];
                midiManager.openDevice(this.usbInputDevice, MIDIVirtualClient.this, handler);
            }
        }
    }

    //devices we can receive from (they have output ports)
    public List<MidiDeviceInfo> getMidiInDevices() {

        int requestedType = MidiDeviceInfo.PortInfo.TYPE_OUTPUT;
        return getFilteredDevices(requestedType);

    }

    //devices we can send to (they have input ports)
    public List<MidiDeviceInfo> getMidiOutDevices() {

        int requestedType = MidiDeviceInfo.PortInfo.TYPE_INPUT;
        return getFilteredDevices(requestedType);
    }

    private List<MidiDeviceInfo> getFilteredDevices(int requestedType) {
        List<MidiDeviceInfo> newList = new ArrayList<>();
        MidiDeviceInfo[] devices = MIDIVirtualClient.Instance().midiManager.getDevices();
        for (int i = 0; i < devices.length; i++) {
            // A device is added once per matching port, so one with two output ports appears
            // twice.
            for (int port = 0; port < devices[i].getPorts().length; port++) {
                int portType = devices[i].getPorts()[port].getType();
                if (portType == requestedType) {
                    newList.add(devices[i]);
                }
            }
        }
        return newList;
    }

    public void sendMessage(MIDIEvent message) throws IOException {
        for (int x = 0; x < outputPorts.size(); x++) {
            // An IOException from one port ends the loop, so later ports miss the message.
            outputPorts.get(x).send(new byte[]{message.getStatus(), message.getData1(), message.getData2()}, 0, 3);
        }
    }

    /**
     * Closes the output and forgets it, so it reads disconnected and can be opened again. A device
     * not in selectedDevices gives index -1, and the resulting IndexOutOfBoundsException is not
     * caught here.
     */
    public void closeSelectedDevice(MidiDeviceInfo midiDeviceInfo) {
        try {
            // The same index is used in all three lists, relying on them being filled in the same
            // order.
            int x = selectedDevices.indexOf(midiDeviceInfo);
            selectedDevices.remove(x);
            this.outputPorts.remove(x).close();
            this.selectedOutputMIDIDevices.remove(x).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isSelectedDevice(MidiDeviceInfo item) {
        return selectedDevices.contains(item);
    }



    private boolean isNoteStatus(byte status)
    {
        // (byte)0b10000000 is -128, so this holds for every status byte, not only notes.
        return (status & (byte) 0b10000000) == (byte) 0b10000000;
    }
    /**
     * Receives the raw status byte with its channel nibble.
     */
    public interface OnMIDIReceived {
        void onEventReceived(byte status, byte data1, byte data2);
        void onConfigReceived(byte[] config);
    }

    public interface BLEConnectionListener{
        void onBLEConnected();
        void onBLEDisconnected();

    }
}
