/*
 * Holds a channel row's colour swatch, enable checkbox and name label, looked up inside a given
 * layout. The checkbox receives the channel tag if the layout has one.
 */
package quabenia.midi3d

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

class ChannelViewModel {
    var colorView: View? = null
    var enableCheckBox: CheckBox? = null
    var nameTextView: TextView? = null

    fun configure(rootLayout: LinearLayout, tag: Int) {
        colorView = rootLayout.findViewById(R.id.channelColorView)
        enableCheckBox = rootLayout.findViewById(R.id.enableChannelCheckbox)
        nameTextView = rootLayout.findViewById(R.id.channelNameTextView)

        if (enableCheckBox != null) {
            (enableCheckBox as CheckBox).tag = tag
        }
    }
}
