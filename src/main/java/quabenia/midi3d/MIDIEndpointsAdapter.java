package quabenia.midi3d;

import android.media.midi.MidiDeviceInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import quabenia.midi3d.midi.MIDIVirtualClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of MIDI In or MIDI Out endpoints, as fixed by the constructor flag, marked connected or
 * disconnected according to MIDIVirtualClient.
 */
public class MIDIEndpointsAdapter extends RecyclerView.Adapter<MIDIEndpointsAdapter.DataObjectHolder> {
    private static String LOG_TAG = MIDIEndpointsAdapter.class.getSimpleName();
    public List<MidiDeviceInfo> midiDevices = new ArrayList<MidiDeviceInfo>();
    /**
     * Static, so clicks from any instance go to whichever listener registered last.
     */
    static MIDISelectedListener selectedListener;
    private boolean isMidiOut = false;

    public MIDIEndpointsAdapter(boolean isMidiOut) {
        this.isMidiOut = isMidiOut;
    }

    public void setOnItemClickListener(MIDISelectedListener selectedListener) {
        MIDIEndpointsAdapter.selectedListener = selectedListener;
    }

    public void refresh() {
        midiDevices.clear();

        // The list is replaced by the client's current list for this direction on every refresh.
        if (isMidiOut) {
            midiDevices = MIDIVirtualClient.Instance().getMidiOutDevices();
        } else {
            midiDevices = MIDIVirtualClient.Instance().getMidiInDevices();
        }

        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MIDIEndpointsAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.midi_device_item, parent, false);

        MIDIEndpointsAdapter.DataObjectHolder dataObjectHolder = new MIDIEndpointsAdapter.DataObjectHolder(v);
        return dataObjectHolder;
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link DataObjectHolder#itemView} to reflect the item at the given
     * position.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     *               item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        // position must be below midiDevices.size(). The list only changes in refresh, which then
        // notifies.
        Bundle bundle = midiDevices.get(position).getProperties();
        // Falls back to "product" when there is no "name" property. If both are missing,
        // Bundle.getString gives null and the label shows nothing.
        String midiDeviceLabel = bundle.containsKey("name") ? bundle.getString("name") : bundle.getString("product");

        holder.label.setText(midiDeviceLabel);

        // The connected state is asked of the client for each row, so notifyDataSetChanged is
        // enough to update the labels.
        if (MIDIVirtualClient.Instance().isSelectedDevice(midiDevices.get(position))) {
            holder.connectedLabel.setText("connected");
        } else {
            holder.connectedLabel.setText("disconnected");
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return midiDevices.size();
    }

    public static class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView label;
        public TextView connectedLabel;


        public DataObjectHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.deviceNameTextView);
            connectedLabel = itemView.findViewById(R.id.connectedTextView);

            Log.i(LOG_TAG, "Adding Listener");
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
           // The view is passed on so the activity can map it back to a list position.
           selectedListener.onMIDIEndpointSelected(v);
        }
    }

    public interface MIDISelectedListener {
        void onMIDIEndpointSelected(View v);
    }
}
