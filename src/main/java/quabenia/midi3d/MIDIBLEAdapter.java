package quabenia.midi3d;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import quabenia.midi3d.midi.MIDIVirtualClient;

import java.util.ArrayList;

/**
 * Rows of BLE devices. While a BLE MIDI connection is up, position 0 stands for the connected
 * device.
 */
public class MIDIBLEAdapter extends RecyclerView.Adapter<MIDIBLEAdapter.DataObjectHolder> {
    private static String LOG_TAG = MIDIBLEAdapter.class.getSimpleName();
    public ArrayList<BluetoothDevice> dataset;
    private static DeviceSelectedListener selectedListener;

    public MIDIBLEAdapter(Context context) {
        dataset = new ArrayList<BluetoothDevice>();

        // start with the currently selected device from MIDIVirtualClient
        if (MIDIVirtualClient.Instance().selectedBLEDevice != null) {
            dataset.add(MIDIVirtualClient.Instance().selectedBLEDevice);
        }
    }

    public void addDevice(BluetoothDevice device)    {
        // Repeated scan results for a known device are dropped. While connected, the selected
        // device is also skipped by address. selectedBLEDevice must be non-null whenever
        // isBLEMIDIConnected() is true.
        if (!dataset.contains(device)) {
            if (!MIDIVirtualClient.Instance().isBLEMIDIConnected() ||
                (!MIDIVirtualClient.Instance().selectedBLEDevice.getAddress().equals(device.getAddress()))) {
                dataset.add(device);
                notifyDataSetChanged();
            }
        }
    }

    public void setOnItemClickListener(DeviceSelectedListener selectedListener) {
        // The listener is static, so the last adapter to set it receives clicks from every
        // instance.
        MIDIBLEAdapter.selectedListener = selectedListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MIDIBLEAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.midi_device_item, parent, false);

        MIDIBLEAdapter.DataObjectHolder dataObjectHolder = new MIDIBLEAdapter.DataObjectHolder(v);
        return dataObjectHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MIDIBLEAdapter.DataObjectHolder holder, int position) {
        try {
            // The connected device is already in dataset, so each row has a device.
            if (position < dataset.size()) {
                boolean connectedDevice = isConnectedDevice(position);
                BluetoothDevice device = dataset.get(position);

                // - get string from your data source at this position
                // - replace the contents of the view with that element
                holder.label.setText(device.getName());
                holder.idx = position;
                if (connectedDevice) {
                    holder.connectedLabel.setText("connected");
                } else {
                    holder.connectedLabel.setText("disconnected");
                }
            }
        } catch (Exception e) {
            // Bind errors are only logged. The row keeps whatever it showed before.
            Log.e(LOG_TAG, "error in onBindViewHolder");
        }
    }

    public void addItem(BluetoothDevice dataObj, int index) {
        dataset.add(dataObj);
        notifyItemInserted(index);
    }

    public void add(BluetoothDevice dataObj) {
        dataset.add(dataObj);
        notifyItemInserted(dataset.size()-1);
    }

    public void deleteItem(int index) {
        dataset.remove(index);
        notifyItemRemoved(index);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dataset.size();
    }

    public class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView label;
        TextView connectedLabel;
        int idx;

        public DataObjectHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.deviceNameTextView);
            connectedLabel = itemView.findViewById(R.id.connectedTextView);

            Log.i(LOG_TAG, "Adding Listener");
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // idx comes from the last bind. The listener acts on the tapped row first; then the
            // tapped device is moved to index 0, the slot isConnectedDevice treats as connected.
            selectedListener.onDeviceSelected(v);
            if (idx != 0) {
                BluetoothDevice newConnectedDevice = dataset.get(idx);

                dataset.remove(idx);

                dataset.add(0, newConnectedDevice);
                idx = 0;
            }
        }
    }

    public interface DeviceSelectedListener {
        void onDeviceSelected(View v);
    }

    private boolean isConnectedDevice(int position) {
        return MIDIVirtualClient.Instance().isBLEMIDIConnected() && position == 0;
    }

    public BluetoothDevice getItem(int position) {
        // While connected, row 0 resolves to the client's selected device rather than to dataset.
        return isConnectedDevice(position) ? MIDIVirtualClient.Instance().selectedBLEDevice : dataset.get(position);
    }
}
