/*
 * Shows one row per MIDI channel 0..15, each with an enable checkbox, a name line and a colour
 * swatch, and keeps the checkboxes in step with Player.instance.channelsEnabled. onCreateView
 * builds the rows as ChannelViewModel entries. onResume calls refresh, which writes the player's
 * flags, instrument names and Settings colours into them. Toggling a checkbox writes back into
 * channelsEnabled and passes the change to listener.
 */
package quabenia.midi3d.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import quabenia.midi3d.ChannelViewModel
import quabenia.midi3d.MidiSurfaceListener
import quabenia.midi3d.Player
import quabenia.midi3d.R
import quabenia.midi3d.Settings
import quabenia.midi3d.shapes.myColor

import java.util.ArrayList

class ChannelFragment : Fragment() {


    /**
     * When null, toggles still update the Player but nobody else is told.
     */
    var listener: MidiSurfaceListener? = null

    lateinit var channelContainerLayout: LinearLayout

    val onCheckedListener: CompoundButton.OnCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            try {
                // Each checkbox is tagged with its channel number
                val channelNumber = buttonView?.tag as Int

                // A missing or non-Int tag throws on the cast above; the catch only prints it, so
                // nothing changes.
                Player.instance.channelsEnabled[channelNumber] = isChecked
                listener?.enableChannel(channelNumber, isChecked);
            } catch (ex: Exception) {
                ex.printStackTrace();
            }
        }
    };

    val channels: MutableList<ChannelViewModel> = ArrayList(0)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_channels, container, false)

        channelContainerLayout = view.findViewById(R.id.channelContainerLayout)

        // One row for each channel 0..15; refresh() reads channels by these same indices, so the
        // rows of an earlier view are dropped.
        channels.clear()
        for (i in 0..15) {
            val vm = ChannelViewModel()

            val inflated = inflater.inflate(R.layout.channel_item, container, false) as LinearLayout
            channelContainerLayout.addView(inflated);

            vm.configure(inflated, i)
            vm.enableCheckBox?.setOnCheckedChangeListener(onCheckedListener)
            channels.add(vm)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    fun refresh() {
        try {
            val instruments = activity?.resources?.getStringArray(R.array.instruments)
            for (i in 0..15) {
                // The listener fires only when the state actually changes; it then writes back the
                // same flag and also calls listener.enableChannel.
                channels[i].enableCheckBox?.isChecked = Player.instance.channelsEnabled[i]
                // Labels are 1-based: channel 0 reads "1 : " plus the name at its instrument
                // index. With no activity, instruments!! throws and the remaining rows keep old
                // values.
                channels[i].nameTextView?.text = String.format("%d : %s", i + 1, instruments!![Player.instance.sequence.instrumentsPerChannel[i]])

                val floatColor = Settings.instance.channelColors[i]
                channels[i].colorView?.setBackgroundColor(myColor.FloatArrayToColorInt(floatColor))
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }
}
