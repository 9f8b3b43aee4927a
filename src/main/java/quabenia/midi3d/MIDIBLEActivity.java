/*
 * Screen that scans for Bluetooth LE devices and lets the user connect to or disconnect from one
 * through the shared MIDIVirtualClient instance. Scan results reach the screen through
 * onDeviceAdded and go into the list adapter. A tap goes through onDeviceSelected to open or close
 * the device. Connection callbacks from the client refresh the list on the UI thread. Scanning and
 * the connection listener are set up in onResume and torn down in onPause. Location permission
 * must be granted before a scan starts. If the user denies it, no scan runs until the screen
 * resumes again.
 */
package quabenia.midi3d;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quabenia.midi3d.midi.MIDIVirtualClient;

public class MIDIBLEActivity extends AppCompatActivity implements
        MIDIBLEAdapter.DeviceSelectedListener,
        MIDIVirtualClient.BLEConnectionListener,
        MIDIBLEScanner.BLEScanCallback  {

    private static String TAG = MIDIBLEActivity.class.getSimpleName();
    public MIDIBLEScanner scanner;

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult compare against to tell
     * their own results apart.
     */
    private final int REQUEST_ENABLE_BT = 678;
    private final int REQUEST_CODE_ASK_PERMISSION_LOCATION = 456;

    private RecyclerView.LayoutManager layoutManager;
    private MIDIBLEAdapter adapter;
    private RecyclerView midiDevicesRecyclerView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_midiselect);

        midiDevicesRecyclerView = findViewById(R.id.midiDevicesListView);
        progressBar = findViewById(R.id.progressBar);

        midiDevicesRecyclerView.setHasFixedSize(true);

        midiDevicesRecyclerView.addItemDecoration(new DividerItemDecoration());

        layoutManager = new LinearLayoutManager(this);
        midiDevicesRecyclerView.setLayoutManager(layoutManager);

        adapter = new MIDIBLEAdapter(getApplicationContext());
        adapter.setOnItemClickListener(this);
        midiDevicesRecyclerView.setAdapter(adapter);

        getSupportActionBar().setTitle("Scanning for BLE MIDI devices...");

        // The activity is both the context and the callback, so scan results and start failures
        // come back here.
        scanner = new MIDIBLEScanner(this, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on each resume and cleared in onPause, so connect and disconnect events only
        // reach this screen while it is in the foreground.
        MIDIVirtualClient.Instance().connectionListener = this;

        // When Bluetooth is off, a dialog is shown instead of a scan, and the user can turn
        // Bluetooth on from it.
        if (scanner.isBluetoothEnabled()) {
            startScanning();
        } else {
            onFailedToStartBluetooth();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Stops the scan so that results stop arriving while the screen is not visible.
        scanner.stopScanning();
        MIDIVirtualClient.Instance().connectionListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for any result code once the enable-Bluetooth screen returns, so a scan is
        // attempted whether or not the user agreed.
        if (requestCode == REQUEST_ENABLE_BT) {
            startScanning();
        }
    }

    /**
     * askForLocationPermission returns true while the permission is missing. In that case the scan
     * waits for onLocationPermissionGranted after the user answers.
     */
    private void startScanning() {
        // scan
        if (!askForLocationPermission()) {
            scanner.startScanning();
        }
    }

    @Override
    public void onDeviceAdded(BluetoothDevice device) {
        // The adapter skips devices it already lists, so repeated results for one device add only
        // a single row.
        adapter.addDevice(device);
    }

    @Override
    public void onFailedToStartBluetooth() {
        // Shown when Bluetooth is off or a scan fails to start. OK asks the system to enable
        // Bluetooth, and Cancel closes this screen.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.app_name));
        alertDialog.setMessage("Failed to start Bluetooth scan. Please make sure that Bluetooth is enabled.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        onBluetoothDisabled();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        finish();
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onDeviceSelected(View v) {
        try {
            // onDeviceSelected, a device was selected (or deselected if already selected)

            if (scanner.isBluetoothEnabled()) {
                // connect or disconnect from device corresponding to v

                int position = midiDevicesRecyclerView.getChildLayoutPosition(v);
                // While a connection is open, getItem returns the client's selected device for row
                // 0 rather than the list entry.
                BluetoothDevice device = adapter.getItem(position);

                // This is a reference comparison, so a tap only disconnects when getItem returned
                // the same object the client holds as selected.
                if (device == MIDIVirtualClient.Instance().selectedBLEDevice) {
                    // disconnect
                    MIDIVirtualClient.Instance().disconnectBLEDevice();
                } else {
                    // connect to the selected bluetooth device
                    progressBar.setVisibility(View.VISIBLE);
                    MIDIVirtualClient.Instance().openBluetoothDevice(device);
                }
                // Rebinds every row so that the connected and disconnected labels are read again
                // from the client.
                adapter.notifyDataSetChanged();
            } else {
                onFailedToStartBluetooth();
            }

        } catch (Exception e) {
            // Failures are only logged, and no connection is shown as under way.
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBLEConnected() {
        // Connection callbacks may arrive off the main thread, so the view changes are posted to
        // the UI thread. The progress bar shown in onDeviceSelected is hidden here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
     }

    @Override
    public void onBLEDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void onBluetoothDisabled() {
        // The system dialog's answer returns through onActivityResult with REQUEST_ENABLE_BT.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (requestCode == REQUEST_CODE_ASK_PERMISSION_LOCATION) {
                // Only one permission is requested, so the first grant result decides. A denial or
                // an empty result, as from a cancelled request, starts no scan.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onLocationPermissionGranted();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /** Requests location permission
     * if asked before, display alert that will ultimately request permission
     * */
    protected boolean askForLocationPermission() {
        // Returns true when the permission is missing, which means a request is now pending. For
        // example, when coarse location is already granted, nothing is asked, false comes back,
        // and startScanning scans at once.
        boolean locationServicePermission =
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        String[] requiredPermissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };

        if (!locationServicePermission) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showLocationServicesPopup();
            } else {
                requestPermissions(requiredPermissions, REQUEST_CODE_ASK_PERMISSION_LOCATION);
            }
        }
        return !locationServicePermission;
    }

    /**
     * Shown when the system says a rationale is due. Yes repeats the permission request, and no
     * closes the screen.
     */
    private void showLocationServicesPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MIDIBLEActivity.this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage("Location services must be enabled in order to scan for MIDI Bluetooth device. " +
                "Would you like to enable them?").setCancelable(true).setPositiveButton("yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                                REQUEST_CODE_ASK_PERMISSION_LOCATION);
                    }
                }).setNegativeButton("no", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Reached only from a granted location request, so the scan starts without checking the
     * permission again.
     */
    void onLocationPermissionGranted() {
        scanner.startScanning();
    }

}
