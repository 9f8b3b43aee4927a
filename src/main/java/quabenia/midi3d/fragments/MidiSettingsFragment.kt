/*
 * Builds a settings panel that shows persisted MIDI display options, lets the user edit them and
 * passes user actions on to a host. When the view is created it inflates the layout, binds each
 * widget and fills the spinners from string-array resources, preselecting each one from
 * Settings.instance. Most spinner changes and the audio switch write the chosen position straight
 * into Settings.instance and call save() at once. Instrument choices and button taps go to the
 * optional listener instead. The host must assign listener for those actions to have any effect,
 * and setFilename relies on onCreateView having run first.
 */
package quabenia.midi3d.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment

import quabenia.midi3d.MidiSurfaceListener
import quabenia.midi3d.Player
import quabenia.midi3d.R
import quabenia.midi3d.Settings

class MidiSettingsFragment : Fragment() {

    /**
     * Widget references are bound in onCreateView; because they are lateinit, reading any of them
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var ccZoomSpinner: Spinner
    private lateinit var ccCameraSpinner: Spinner
    private lateinit var instrumentSpinner: Spinner
    private lateinit var instrumentChannelSpinner: Spinner
    private lateinit var ccCameraChannelSpinner: Spinner
    private lateinit var ccZoomChannelSpinner: Spinner
    private lateinit var openFileButton: ImageButton
    private lateinit var midiInButton: Button
    private lateinit var midiOutButton: Button
    private lateinit var bluetoothButton: ImageButton
    private lateinit var fileNameTextView: TextView
    private lateinit var aboutButton: Button
    private lateinit var clearButton: ImageButton
    private lateinit var audioEnabledSwitch: Switch

    /**
     * Host callback target; every use goes through a safe call, so while it is null, button taps
     * and instrument choices are dropped without error.
     */
    var listener: MidiSurfaceListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_midi_settings, container, false)

        midiInButton = view.findViewById(R.id.midiInButton)
        bluetoothButton = view.findViewById(R.id.bluetoothButton)
        ccCameraSpinner = view.findViewById(R.id.ccCameraSpinner)
        ccZoomSpinner = view.findViewById(R.id.ccZoomSpinner)
        midiOutButton = view.findViewById(R.id.midiOutButton)
        instrumentSpinner = view.findViewById(R.id.instrumentSpinner)
        ccZoomChannelSpinner = view.findViewById(R.id.ccZoomChannelSpinner)
        ccCameraChannelSpinner = view.findViewById(R.id.ccCameraChannelSpinner)
        openFileButton = view.findViewById(R.id.openFileButton)
        audioEnabledSwitch = view.findViewById(R.id.audioEnabledSwitch)
        fileNameTextView = view.findViewById(R.id.fileNameTextView)
        aboutButton = view.findViewById(R.id.aboutButton)
        clearButton = view.findViewById(R.id.clearButton)
        instrumentChannelSpinner = view.findViewById(R.id.instrumentChannelSpinner)

        // The displayed file name is cleared to empty before the listener is notified, so the text
        // clears even when no listener is set.
        clearButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                fileNameTextView.setText("")
                listener?.onClear()

            }
        })

        // The saved state is applied before the change listener is attached, so restoring it does
        // not trigger a redundant write and save.
        audioEnabledSwitch.isChecked = Settings.instance.isAudioEnabled
        audioEnabledSwitch.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                Settings.instance.isAudioEnabled = isChecked
                Settings.instance.save()

            }
        })

        // The zoom and camera CC spinners share this array, so both stored settings are positions
        // in this resource array rather than values computed here.
        val expressions: Array<String>? = activity?.resources?.getStringArray(R.array.expression)
        val ccZoomAdapter = ArrayAdapter(activity as Context, R.layout.spinner_item_selected, expressions)
        ccZoomAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        ccZoomSpinner.adapter = ccZoomAdapter
        ccZoomSpinner.setSelection(Settings.instance.ccToZoomCamera)
        ccZoomSpinner.onItemSelectedListener =  object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Each change is persisted at once by save(), so no separate apply step is needed
                // when the panel closes.
                Settings.instance.ccToZoomCamera = position
                Settings.instance.save()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }

        }
        val ccCameraAdapter = ArrayAdapter(activity as Context, R.layout.spinner_item_selected, expressions)
        ccCameraAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        ccCameraSpinner.adapter = ccCameraAdapter
        // The saved index is preselected before the listener is attached, the same order every
        // spinner here follows.
        ccCameraSpinner.setSelection(Settings.instance.ccToChangeCamera)
        ccCameraSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                Settings.instance.ccToChangeCamera = position
                Settings.instance.save()

            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }

        }
        // Unlike the other spinners, the instrument is read from Settings.instance.instrument but
        // never written back here. A new choice only reaches listener.selectInstrument, so
        // persisting it is up to the listener.
        val instruments: Array<String>? = activity?.resources?.getStringArray(R.array.instruments)
        val instrumentAdapter = ArrayAdapter(
            activity,
            R.layout.spinner_item_selected, instruments)
        instrumentAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        instrumentSpinner.adapter = instrumentAdapter
        // Once laid out, a Spinner can report its initial selection through onItemSelected, which
        // would forward the saved instrument to the listener at startup.
        instrumentSpinner.setSelection(Settings.instance.instrument)
        instrumentSpinner.onItemSelectedListener =  object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                listener?.selectInstrument(position)

            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }

        }

        // Both channel spinners below use this array, and their stored settings are indices into
        // it.
        val channels: Array<String>? = activity?.resources?.getStringArray(R.array.channels)
        val ccCameraChannelAdapter = ArrayAdapter<String>(
            activity,
            R.layout.spinner_item_selected, channels)
        ccCameraChannelAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        ccCameraChannelSpinner.adapter = ccCameraChannelAdapter
        ccCameraChannelSpinner.setSelection(Settings.instance.ccCameraChangeChannel)
        ccCameraChannelSpinner.onItemSelectedListener = object:
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                Settings.instance.ccCameraChangeChannel = position
                Settings.instance.save()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }

        }

        val ccZoomChannelAdapter = ArrayAdapter(activity, R.layout.spinner_item_selected, channels)
        ccZoomChannelAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        ccZoomChannelSpinner.adapter = ccZoomChannelAdapter
        ccZoomChannelSpinner.setSelection(Settings.instance.ccToZoomCameraChannel)
        ccZoomChannelSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                Settings.instance.ccToZoomCameraChannel = position
                Settings.instance.save()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }

        }

        // The channels array is read again with an empty-array fallback, copied into a mutable
        // list and given an extra "ALL" entry at the end. If the resource has 16 entries, "ALL"
        // sits at position 16, and that index is what instrumentChannel stores. With no activity,
        // the list holds only "ALL", at position 0.
        val channelsArray = activity?.resources?.getStringArray(R.array.channels)
            ?: arrayOf<String>()
        val instrumentChannels = channelsArray.toMutableList()
        instrumentChannels.add("ALL")
        val instrumentChannelAdapter = ArrayAdapter(
            activity as Context,
            R.layout.spinner_item_selected, instrumentChannels)

        instrumentChannelAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        instrumentChannelSpinner.adapter = instrumentChannelAdapter
        instrumentChannelSpinner.setSelection(Settings.instance.instrumentChannel)
        instrumentChannelSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The channel is saved before selectInstrument is called, so anything reading
                // Settings.instance during that callback sees the new channel. The current
                // instrument position is then sent again, letting the listener apply it under the
                // new channel.
                Settings.instance.instrumentChannel = position
                Settings.instance.save()
                listener?.selectInstrument(instrumentSpinner.selectedItemPosition)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }

        }


        // The four action buttons below hold no state of their own; each one only forwards its tap
        // to the matching listener method.
        bluetoothButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(clicked: View?) {
                listener?.configureBluetooth()
            }
        })
        midiInButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(clicked: View?) {
                listener?.configureMidi()
            }
        })
        midiOutButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(clicked: View?) {
                listener?.configureMidiOut()
            }
        })
        openFileButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(clicked: View?) {
                listener?.openMIDIFile()
            }
        })
        // Shows the name of the sequence that Player.instance currently holds, so a recreated view
        // reflects the file already loaded instead of starting blank.
        fileNameTextView.setText(Player.instance.sequence.name)
        aboutButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(clicked: View?) {
                listener?.onAbout()
            }
        })

        return view
    }

    /**
     * Acts on the fragment's root view. If no view has been created yet, the safe call makes this
     * do nothing.
     */
    fun setVisibility(visibility: Int) {
        view?.visibility = visibility
    }

    /**
     * Writes directly to the bound TextView, so it must only be called after onCreateView; calling
     * it earlier makes the lateinit access throw.
     */
    fun setFilename(fileName: String) {
        fileNameTextView.setText(fileName)
    }
}
