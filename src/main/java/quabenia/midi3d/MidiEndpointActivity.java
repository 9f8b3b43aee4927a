/*
 * Lists MIDI input or output devices from MIDIVirtualClient and opens or closes one when its row
 * is tapped. The boolean extra IS_MIDI_OUT picks the direction, and without it the input list is
 * shown. The list is reloaded from the client on every resume.
 */
package quabenia.midi3d;

import android.media.midi.MidiDeviceInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quabenia.midi3d.midi.MIDIVirtualClient;

public class MidiEndpointActivity extends AppCompatActivity implements MIDIEndpointsAdapter.MIDISelectedListener {

    private RecyclerView.LayoutManager layoutManager;
    private MIDIEndpointsAdapter adapter;
    private RecyclerView midiDevicesRecyclerView;
    public static String IS_MIDI_OUT = "is_midi_out";
    private boolean isMidiOut = false;
    private static String LOG_TAG = "MidiEndpointActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_midi_endpoints);

        midiDevicesRecyclerView = findViewById(R.id.midiDevicesListView);
        midiDevicesRecyclerView.addItemDecoration(new DividerItemDecoration());

        midiDevicesRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        midiDevicesRecyclerView.setLayoutManager(layoutManager);

        isMidiOut = getIntent().getBooleanExtra(IS_MIDI_OUT, false);
        getSupportActionBar().setTitle(isMidiOut ? "MIDI Out" : "MIDI In");

        adapter = new MIDIEndpointsAdapter(isMidiOut);
        adapter.setOnItemClickListener(this);
        midiDevicesRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing in onResume picks up devices added or removed while the screen was hidden.
        adapter.refresh();
    }

    @Override
    public void onMIDIEndpointSelected(View v) {
        // The tapped view's layout position indexes the same list the adapter bound, so the row
        // and the device match.
        int position = midiDevicesRecyclerView.getChildLayoutPosition(v);
        MidiDeviceInfo info = adapter.midiDevices.get(position);

        // Selection acts as a toggle: a device the client already has selected is closed, and any
        // other device is opened.
        if (MIDIVirtualClient.Instance().isSelectedDevice(info)) {
            MIDIVirtualClient.Instance().closeSelectedDevice(info);
        } else {
            MIDIVirtualClient.Instance().openSelectedDevice(info);
        }

        adapter.notifyDataSetChanged();
    }
}
