/*
 * Wraps the platform Bluetooth LE scanner and reports devices that advertise the service UUID held
 * in MIDIServiceUUID. startScanning looks up the adapter and scanner each time it is called. The
 * scanner delivers results to this object, and each device found is passed to the BLEScanCallback
 * listener. stopScanning only acts once startScanning has stored a scanner.
 */
package quabenia.midi3d;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.LinkedList;
import java.util.UUID;

public class MIDIBLEScanner extends ScanCallback {
    private static String TAG = MIDIBLEScanner.class.getSimpleName();
    private BLEScanCallback listener;
    private BluetoothAdapter BLEAdapter;
    private BluetoothLeScanner scanner;
    private Context context;
    private String MIDIServiceUUID = "03B80E5A-EDE8-4B33-A751-6CE34EC4C700";

    public MIDIBLEScanner(Context context, BLEScanCallback listener) {
        this.listener = listener;
        this.context = context;
    }

    public void startScanning() {
        try {
            BluetoothManager manager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            BLEAdapter = manager.getAdapter();
            // A null scanner is reported to the listener as a failure to start, so no scan runs.
            scanner = BLEAdapter.getBluetoothLeScanner();

            if (scanner == null) {
                listener.onFailedToStartBluetooth();
            } else {
                ScanFilter.Builder builder = new ScanFilter.Builder();
                ScanSettings settings = new ScanSettings.Builder().build();

                // A single filter on the service UUID, so only advertisers of that service are
                // returned, under default scan settings.
                builder.setServiceUuid(new ParcelUuid( UUID.fromString(MIDIServiceUUID)));

                LinkedList<ScanFilter> filters = new LinkedList<ScanFilter>();
                filters.add(builder.build());

                scanner.startScan(filters, settings, this);
            }
        }catch(Exception e){
            // Any failure while starting is reported the same way as a missing scanner.
            listener.onFailedToStartBluetooth();
            e.printStackTrace();
        }
    }

    public void stopScanning() {
        try {
            // Stop Bluetooth  scanning
            if (scanner != null) {
                // The same callback object passed to startScan must be passed here to stop that
                // scan.
                scanner.stopScan(this);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // False when the device has no Bluetooth adapter, as well as when the adapter is switched
        // off.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        // Called for every advertisement that matches, so one device can be reported many times.
        // Dropping duplicates is left to the listener.
        listener.onDeviceAdded(device);
    }

    public interface BLEScanCallback {
        void onDeviceAdded(BluetoothDevice device);
        void onFailedToStartBluetooth();
    }
}
