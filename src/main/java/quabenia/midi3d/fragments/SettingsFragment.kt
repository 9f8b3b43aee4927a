/*
 * Shows one of three child settings screens (MIDI, display, channel) inside a single container,
 * chosen from a bottom navigation bar. All three children are added once in onCreate and stay
 * attached, and switching tabs only changes which child view is visible. The host context must
 * implement MidiSurfaceListener: onAttach takes it as the listener and passes it to each child
 * before they are added. The close button forwards to that listener, and the MIDI tab is shown on
 * the first onStart only.
 */
package quabenia.midi3d.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import quabenia.midi3d.MidiSurfaceListener
import quabenia.midi3d.R

import com.google.android.material.bottomnavigation.BottomNavigationView

class SettingsFragment : Fragment(), BottomNavigationView.OnNavigationItemSelectedListener {
    lateinit var bottomNavView: BottomNavigationView
    lateinit var closeButton: ImageButton
    lateinit var rootFragmentLayout: LinearLayout
    /**
     * setListener replaces only this reference; the children keep the one given to them in
     * onAttach.
     */
    private var listener: MidiSurfaceListener? = null

    val midiFragment: MidiSettingsFragment = MidiSettingsFragment()
    val displayFragment: DisplaySettingsFragment = DisplaySettingsFragment()
    val channelFragment: ChannelFragment = ChannelFragment()
    /**
     * Clears after the first onStart so that coming back to the screen keeps the tab the user last
     * chose.
     */
    private var isStarting: Boolean = true

    override fun onCreateView(
            pInflater: LayoutInflater,
            pContainer: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val ret = pInflater.inflate(R.layout.fragment_settings, pContainer, false)

        bottomNavView = ret.findViewById(R.id.bottom_navigation)
        rootFragmentLayout = ret.findViewById(R.id.rootFragmentLayout)
        closeButton = ret.findViewById(R.id.closeButton)
        closeButton.setOnClickListener {
            listener?.closeSettings()
        }

        bottomNavView.setOnNavigationItemSelectedListener(this)

        return ret
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The isAdded check in addFragment stops these instances from being added a second time
        // when onCreate runs again.
        addFragment(midiFragment)
        addFragment(displayFragment)
        addFragment(channelFragment)
    }

    override fun onStart() {
        super.onStart()

        if (isStarting) {
            onShowFragment(R.id.action_midi)
            isStarting = false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throws ClassCastException if the host does not implement MidiSurfaceListener.
        listener = context as MidiSurfaceListener
        
        midiFragment.listener = listener
        displayFragment.listener = listener
        channelFragment.listener = listener
    }

    fun setListener(l: MidiSurfaceListener) {
        listener = l
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        onShowFragment(item.itemId)
        // Returning true marks the item as selected even when its id matches no branch in
        // onShowFragment.
        return true
    }

    private fun onShowFragment(pItemId: Int) {
        when (pItemId) {
            R.id.action_midi -> {
                displayFragment.setVisibility(View.GONE)
                // The safe call skips this step if the child's view has not been created yet.
                channelFragment.view?.visibility = View.GONE
                midiFragment.setVisibility(View.VISIBLE)
            }

            R.id.action_display -> {
                midiFragment.setVisibility(View.GONE)
                displayFragment.setVisibility(View.VISIBLE)
                channelFragment.view?.visibility = View.GONE
            }

            R.id.action_channel -> {
                displayFragment.setVisibility(View.GONE)
                channelFragment.view?.visibility = View.VISIBLE
                midiFragment.setVisibility(View.GONE)

                // The channel screen is refreshed every time its tab is chosen, so it shows
                // current data.
                channelFragment.refresh()
            }
        }
    }

    private fun addFragment(pFragment: Fragment) {
        if (!pFragment.isAdded) {
            val ft = childFragmentManager.beginTransaction()
            ft.add(R.id.fragmentContainer, pFragment)
            ft.commit()
        }
    }

    fun toggleVisibility() {
        // If the view is null the else branch runs: nothing is shown, but
        // displayFragment.refresh() is still called.
        if (this.view != null && this.view!!.visibility == View.VISIBLE) {
            this.view?.visibility = View.GONE
        } else {
            this.view?.visibility = View.VISIBLE
            displayFragment.refresh()
        }

    }
}
