// Stand-in for the phone's MIDI service (Context.MIDI_SERVICE), which Robolectric does not have.
// It is registered with Robolectric's ServiceManager before the application is created (see
// MidiServicePlugin), so getSystemService returns a real MidiManager talking to it. Devices are
// plugged in and out with plugIn / unplug; openDevice and openBluetoothDevice hand back
// StandInMidiDevice, whose ports carry bytes.
package standin;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MidiServiceStandIn extends IMidiManager.Default {
    private static MidiServiceStandIn current;

    private final List<StandInMidiDevice> devices = new ArrayList<>();
    private final List<IMidiDeviceListener> listeners = new ArrayList<>();
    private final Map<IBinder, StandInMidiDevice> openDevices = new HashMap<>();
    private int nextId = 1;

    /** Registers a fresh service, with no devices, as Context.MIDI_SERVICE. */
    public static void install() {
        current = new MidiServiceStandIn();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, current);
    }

    public static MidiServiceStandIn get() {
        return current;
    }

    /** Plugs in a device with its name property; the registered listeners hear of it. */
    public synchronized StandInMidiDevice plugIn(int type, String name, int inputPorts, int outputPorts) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        MidiDeviceInfo info = new MidiDeviceInfo(type, nextId++, inputPorts, outputPorts,
                new String[inputPorts], new String[outputPorts], properties, false,
                MidiDeviceInfo.PROTOCOL_UNKNOWN);
        StandInMidiDevice device = new StandInMidiDevice(info);
        devices.add(device);
        for (IMidiDeviceListener listener : new ArrayList<>(listeners)) {
            try {
                listener.onDeviceAdded(info);
            } catch (RemoteException e) {
                throw e.rethrowAsRuntimeException();
            }
        }
        return device;
    }

    public synchronized void unplug(MidiDeviceInfo info) {
        devices.removeIf(device -> device.info.getId() == info.getId());
        for (IMidiDeviceListener listener : new ArrayList<>(listeners)) {
            try {
                listener.onDeviceRemoved(info);
            } catch (RemoteException e) {
                throw e.rethrowAsRuntimeException();
            }
        }
    }

    @Override
    public synchronized MidiDeviceInfo[] getDevices() {
        MidiDeviceInfo[] infos = new MidiDeviceInfo[devices.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = devices.get(i).info;
        }
        return infos;
    }

    @Override
    public MidiDeviceInfo[] getDevicesForTransport(int transport) {
        return getDevices();
    }

    @Override
    public synchronized void registerListener(IBinder clientToken, IMidiDeviceListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void unregisterListener(IBinder clientToken, IMidiDeviceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void openDevice(IBinder clientToken, MidiDeviceInfo info, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        StandInMidiDevice found = null;
        synchronized (this) {
            for (StandInMidiDevice device : devices) {
                if (device.info.getId() == info.getId()) {
                    found = device;
                }
            }
        }
        opened(found, callback);
    }

    /** Connects to the Bluetooth LE device, which then shows as a device of its own. */
    @Override
    public void openBluetoothDevice(IBinder clientToken, BluetoothDevice bluetoothDevice,
            IMidiDeviceOpenCallback callback) throws RemoteException {
        String name = bluetoothDevice.getName() != null ? bluetoothDevice.getName() : bluetoothDevice.getAddress();
        opened(plugIn(MidiDeviceInfo.TYPE_BLUETOOTH, name, 1, 1), callback);
    }

    private void opened(StandInMidiDevice device, IMidiDeviceOpenCallback callback) throws RemoteException {
        IBinder deviceToken = new Binder();
        if (device != null) {
            synchronized (this) {
                openDevices.put(deviceToken, device);
            }
        }
        callback.onDeviceOpened(device, deviceToken);
    }

    /** Closing a Bluetooth LE device drops its connection, as the phone does. */
    @Override
    public void closeDevice(IBinder clientToken, IBinder deviceToken) {
        StandInMidiDevice device;
        synchronized (this) {
            device = openDevices.remove(deviceToken);
        }
        if (device != null && device.info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
            unplug(device.info);
        }
    }
}
