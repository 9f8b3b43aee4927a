/*
 * Drives the main screen's settings panel and gestures through their views and listeners. It
 * checks the results in Settings, the renderer's camera, the player and the log of messages sent
 * to the synthesizer. launchMain resets the player and reloads Settings from its defaults before
 * each activity starts, so every test begins from the same state. Each spinner change is followed
 * by idling the main looper before anything is checked.
 */
package quabenia.midi3d

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import quabenia.midi3d.shapes.myColor

/** Jobs 6, 7, 8, 9, 11, 12, 13 and 18: the settings panel, camera, display, channels, help, About. */
@RunWith(RobolectricTestRunner::class)
class SettingsPanelTest {
    private val activity = launchMain().get()
    /**
     * A getter, so each use reads the renderer of the GL view the activity holds at that moment.
     */
    private val renderer get() = activity.gLView().renderer

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    private fun label() = view<TextView>(R.id.cameraTextView).text.toString()
    private fun select(spinner: Int, position: Int) {
        view<Spinner>(spinner).setSelection(position)
        idle()
    }

    @Test
    fun settingsButtonAndCloseButtonToggleThePanelAndTabsShowOneAtATime() {
        val panel = activity.settingsFragment.view!!
        view<View>(R.id.settingsButton).performClick()
        // The panel starts visible, so the first click hides it and the second shows it again.
        assertEquals(View.GONE, panel.visibility)
        view<View>(R.id.settingsButton).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        view<View>(R.id.closeButton).performClick()
        assertEquals(View.GONE, panel.visibility)

        val tabs = listOf(R.id.action_midi to activity.settingsFragment.midiFragment,
            R.id.action_display to activity.settingsFragment.displayFragment,
            R.id.action_channel to activity.settingsFragment.channelFragment)
        // The tabs are chosen from last to first, so each choice differs from the one before.
        // After each choice, only the chosen tab's view is visible.
        for ((item, shown) in tabs.reversed()) {
            view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item
            tabs.forEach { (_, tab) -> assertEquals(tab === shown, tab.view!!.visibility == View.VISIBLE) }
        }
    }

    @Test
    fun cameraButtonsCycleTheSixViewsAndTheChoiceIsSavedAndShownInTheDisplayTab() {
        val names = mutableListOf(label())
        repeat(6) {
            view<View>(R.id.cameraRightButton).performClick()
            names.add(label())
        }
        // Six clicks run through every view once and end back at the first.
        assertEquals(listOf("Top Down", "Top Down Angle Right", "Top Down Angle Left", "Behind", "Side Right", "Side Left", "Top Down"), names)

        view<View>(R.id.cameraLeftButton).performClick()
        // Going left from Top Down wraps round to the last view, and the choice is stored in
        // Settings and checked in the radio group.
        assertEquals("Side Left", label())
        assertEquals(Camera.Perspective.SIDE_LEFT, Settings.instance.cameraPerspective)
        assertEquals(R.id.fromSideLeftRadioButton, view<RadioGroup>(R.id.cameraRadioGroup).checkedRadioButtonId)

        view<RadioGroup>(R.id.cameraRadioGroup).check(R.id.behindRadioButton)
        assertEquals("Behind", label())
        assertEquals(Camera.Perspective.BEHIND, renderer.camera.perspectiveType)
        view<View>(R.id.cameraRightButton).performClick()
        // The arrows step from the view picked in the radio group, not from the last arrow choice:
        // Behind, then Side Right.
        assertEquals("the arrows step from the chosen view", "Side Right", label())
        // An unknown number falls back to the top-down view.
        assertEquals(Camera.Perspective.TOP_DOWN, Camera.Perspective.forValue(9))
    }

    @Test
    fun angleSlidersMoveTheCameraOnTheChosenAxis() {
        val x = view<SeekBar>(R.id.xAngleSeekBar)
        // The shadow's listener is called by hand with the bar set to 270, which Settings holds as
        // 90°. With the axis as it starts, the camera moves to 12 in both x and z.
        shadowOf(x).onSeekBarChangeListener.onProgressChanged(x.apply { progress = 270 }, 270, true)
        assertEquals(90f, Settings.instance.xAngle)
        assertEquals(12f, renderer.camera.cameraX, 0.01f)
        assertEquals(12f, renderer.camera.cameraZ, 0.01f)

        view<RadioGroup>(R.id.axisRadioGroup).check(R.id.xAxisRadio)
        // With the x axis chosen, ending the drag puts camera x and z back at 0.
        shadowOf(x).onSeekBarChangeListener.onStopTrackingTouch(x)
        assertEquals(0f, renderer.camera.cameraX, 0.01f)
        assertEquals(0f, renderer.camera.cameraZ, 0.01f)
    }

    @Test
    fun pinchZoomsAndVerticalDragPansWithinTheirBounds() {
        activity.setCameraPerspective(Camera.Perspective.TOP_DOWN)
        fun pinch(factor: Float) = activity.onScale(object : ScaleGestureDetector(activity, activity) {
            override fun getScaleFactor() = factor
        })
        pinch(1.1f)
        // Zooming in from the start is held at 0, and twenty pinches out stop at −11.
        assertEquals(0f, renderer.translateZ)
        repeat(20) { pinch(0.9f) }
        assertEquals(-11f, renderer.translateZ, 0.01f)

        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0)
        // Forty drags, each a seventh of the view's height, end with the pan held at 11.
        repeat(40) { activity.onScroll(down, down, 0f, activity.gLView().measuredHeight / 7f) }
        assertEquals(11f, renderer.translateY, 0.01f)
    }

    @Test
    fun displayTogglesAreAppliedSavedAndSurviveARestart() {
        val switches = listOf(R.id.pbSwitch, R.id.noteNamesSwitch, R.id.backgroundSwitch, R.id.starsSwitch, R.id.beatsSwitch)
        val before = listOf(true, false, true, false, false)
        assertEquals(before, Settings.instance.run { listOf(isShowingPitchBends, isShowingNoteNames, isShowingBlueBackground, isShowingStars, isBeatLinesEnabled) })
        // Each click flips its switch, so after the restart every value is the opposite of what it
        // was before.
        switches.forEach { view<Switch>(it).performClick() }
        view<View>(R.id.cameraRightButton).performClick()
        view<Switch>(R.id.audioEnabledSwitch).performClick()

        // A new start of the app reads them back from the saved JSON.
        reloadSettings()
        assertEquals(before.map { !it }, Settings.instance.run { listOf(isShowingPitchBends, isShowingNoteNames, isShowingBlueBackground, isShowingStars, isBeatLinesEnabled) })
        assertEquals(Camera.Perspective.TOP_DOWN_ANGLE_RIGHT, Settings.instance.cameraPerspective)
        assertFalse(Settings.instance.isAudioEnabled)
        // Channel 0's colour is not changed in this test and reloads as red.
        assertEquals(myColor.red().toList(), Settings.instance.channelColors[0].toList())
    }

    @Test
    fun instrumentGoesToTheChosenChannelOrToAll() {
        ShadowLog.reset()
        select(R.id.instrumentSpinner, 40)
        assertEquals(40, Settings.instance.instrument)
        val one = synthMessages()
        // Spinner position 40 is program 40 (0x28), and it goes to channel 0 only; channel 1 is
        // sent program 0.
        assertTrue(one.toString(), one.contains("C0 28") && one.contains("C1 00") && !one.contains("C1 28"))

        ShadowLog.reset()
        select(R.id.instrumentChannelSpinner, 16)
        assertEquals(Settings.ALL_CHANNELS, Settings.instance.instrumentChannel)
        // Channel spinner position 16 means all channels, so each of the 16 gets a program change
        // to 0x28, with statuses C0 to CF.
        assertTrue(synthMessages().containsAll((0..15).map { String.format("%02X 28", 0xC0 + it) }))

        // Program 0, the first entry, is a program too: it reaches the chosen channel.
        select(R.id.instrumentChannelSpinner, 0)
        ShadowLog.reset()
        select(R.id.instrumentSpinner, 0)
        assertEquals(0, Settings.instance.instrument)
        val zero = synthMessages()
        // Channel 0 gets program 0, while channel 1 keeps the 40 that the all-channels choice gave
        // it.
        assertTrue(zero.toString(), zero.contains("C0 00") && zero.contains("C1 28"))
    }

    @Test
    fun controlChangesMatchingTheMidiTabChangeOrZoomTheCamera() {
        select(R.id.ccCameraSpinner, 12)      // CC 11
        select(R.id.ccCameraChannelSpinner, 2)
        select(R.id.ccZoomSpinner, 8)         // CC 7, channel 1 (position 0)
        // Positions are stored as chosen. CC spinner position 12 is CC 11 and position 8 is CC 7,
        // one more than the controller number, since position 0 is None.
        assertEquals(listOf(12, 2, 8, 0), Settings.instance.run { listOf(ccToChangeCamera, ccCameraChangeChannel, ccToZoomCamera, ccToZoomCameraChannel) })
        activity.setCameraPerspective(Camera.Perspective.TOP_DOWN)

        activity.onEventReceived(0xB1.toByte(), 11, 127)   // another channel
        activity.onEventReceived(0xB2.toByte(), 11, 0)     // released
        idle()
        // CC 11 on channel 1 (status B1) is not on the chosen channel, and value 0 on channel 2
        // counts as released, so the view does not change.
        assertEquals("Top Down", label())
        activity.onEventReceived(0xB2.toByte(), 11, 127)
        idle()
        // Value 127 on the chosen channel steps the camera to the next view.
        assertEquals("Top Down Angle Right", label())

        activity.onEventReceived(0xB0.toByte(), 7, 32)
        // CC 7 on channel 0 (status B0) with value 32 sets the zoom to −5.
        assertEquals(-5f, renderer.translateZ, 0.01f)
        // Position 0 of a CC spinner is "None": CC 0 does nothing.
        select(R.id.ccZoomSpinner, 0)
        activity.onEventReceived(0xB0.toByte(), 0, 0)
        assertEquals(-5f, renderer.translateZ, 0.01f)
    }

    @Test
    fun channelsTabEnablesChannelsAndShowsTheirInstrumentAndColour() {
        activity.loadAndWait(Smf.write(Smf.file(480, Smf.track(Smf.ev(0, 0xC3, 40), Smf.ev(0, 0x93, 60, 100), Smf.ev(480, 0x83, 60, 0)))))
        view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_channel
        val row = (view<View>(R.id.channelContainerLayout) as android.view.ViewGroup).getChildAt(3)
        // Program 40 on channel 3 (status C3) names the fourth row, since rows are counted from 1,
        // and that channel's colour is green.
        assertEquals("4 : Violin", row.findViewById<TextView>(R.id.channelNameTextView).text)
        assertEquals(myColor.FloatArrayToColorInt(myColor.green()), (row.findViewById<View>(R.id.channelColorView).background as ColorDrawable).color)

        val cube = renderer.pool().noteCubes[0]
        row.findViewById<CheckBox>(R.id.enableChannelCheckbox).performClick()
        assertFalse(Player.instance.channelsEnabled[3])
        // Disabling channel 3 in the player also hides the cube of its note, and enabling it shows
        // the cube again.
        assertFalse(cube.isVisible)
        row.findViewById<CheckBox>(R.id.enableChannelCheckbox).performClick()
        assertTrue(Player.instance.channelsEnabled[3])
        assertTrue(cube.isVisible)

        // The tab's view, made anew, shows the channels and drives them.
        val channels = activity.settingsFragment.channelFragment
        activity.settingsFragment.childFragmentManager.beginTransaction().detach(channels).commitNow()
        // Detaching and then attaching rebuilds the tab's view, and the new rows must be bound to
        // the same channels.
        activity.settingsFragment.childFragmentManager.beginTransaction().attach(channels).commitNow()
        val newRow = (view<View>(R.id.channelContainerLayout) as android.view.ViewGroup).getChildAt(3)
        assertEquals("4 : Violin", newRow.findViewById<TextView>(R.id.channelNameTextView).text)
        newRow.findViewById<CheckBox>(R.id.enableChannelCheckbox).performClick()
        assertFalse(cube.isVisible)
    }

    @Test
    fun helpShowsAndHidesTheBalloonsAndLongPressHidesTheButtonBar() {
        val help = (view<View>(R.id.buttonLayout) as android.view.ViewGroup).let { bar ->
            (0 until bar.childCount).map { bar.getChildAt(it) }.single { it is Button && it.text == "Help" }
        }
        help.performClick()
        idle()
        val balloon = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(balloon.isShowing)
        help.performClick()
        idle()
        // A second click closes the same balloon.
        assertFalse(balloon.isShowing)

        val press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0)
        activity.onLongPress(press)
        // Each long press toggles the button bar between invisible and visible.
        assertEquals(View.INVISIBLE, view<View>(R.id.buttonLayout).visibility)
        activity.onLongPress(press)
        assertEquals(View.VISIBLE, view<View>(R.id.buttonLayout).visibility)
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheWebsiteAndMail() {
        view<View>(R.id.aboutButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // The About screen is built from the intent that the About button started.
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        assertEquals("About MIDI 3D", about.supportActionBar!!.title)
        assertEquals("Version 1.4.2", about.findViewById<TextView>(R.id.versionTextView).text)

        val root = about.findViewById<TextView>(R.id.versionTextView).parent as android.view.ViewGroup
        (0 until root.childCount).map { root.getChildAt(it) }.filter { it is Button }.forEach { it.performClick() }
        val chooser = shadowOf(about).nextStartedActivity
        // Clicking every button on the About screen starts two activities. One is a chooser
        // wrapping a send intent, read first here; the other is a view intent for the website.
        val website = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, website.action)
        assertTrue(website.dataString!!.startsWith("https://"))
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
    }
}
