/*
 * Builds the main activity with Robolectric and runs the main looper. It then checks that the root
 * layout holds a MidiSurfaceView, that the play button exists, and that the settings fragment is
 * added and shown.
 */
package quabenia.midi3d

import android.os.Looper
import android.view.View
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainScreenComesUpWithGlViewButtonsAndSettingsPanel() {
        val activity = Robolectric.buildActivity(MidiSurfaceActivity::class.java).setup().get()
        // Idling runs the work posted to the main looper during setup before the views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.findViewById<android.widget.RelativeLayout>(R.id.rootLayout)
        assertTrue((0 until root.childCount).any { root.getChildAt(it) is MidiSurfaceView })
        assertNotNull(activity.findViewById<ImageButton>(R.id.playButton))
        assertTrue(activity.settingsFragment.isAdded)
        assertEquals(View.VISIBLE, activity.settingsFragment.view!!.visibility)
    }
}
