/*
 * Exercises the main screen's file and transport controls against the shared Player and Settings:
 * opening a file by picker or by an intent, playing, pausing, stopping, seeking and clearing. Most
 * tests load song, a two-note file named song.mid that reads as six events, then check views, the
 * player's sequence and what synthMessages reports. The log is reset before each test and again
 * before an action whose messages alone are compared.
 */
package quabenia.midi3d

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 2, 3, 4, 5 and 10: open, play / pause, stop, seek and clear, through the main screen. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val song = Smf.write(Smf.twoNotes())

    @Before
    fun clearLog() = ShadowLog.reset()

    private fun MidiSurfaceActivity.fileName() = findViewById<TextView>(R.id.fileNameTextView).text.toString()

    @Test
    fun openFileButtonPicksAFileThatLoadsOnResume() {
        val controller = launchMain()
        val activity = controller.get()
        activity.findViewById<View>(R.id.openFileButton).performClick()

        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("audio/midi", request.intent.type)
        // The result arrives while the screen is stopped, and the load starts only once it
        // resumes.
        controller.pause().stop()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(song)))
        controller.restart().start().resume()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressLayout).visibility)
        waitUntil { !activity.isLoading }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressLayout).visibility)
        assertEquals("song.mid", activity.fileName())
        assertEquals(6, Player.instance.sequence.events.size)
    }

    @Test
    fun fileHandedInWithViewOrSendLoadsOnce() {
        for (intent in listOf(
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/midi"),
            Intent(Intent.ACTION_SEND).setType("audio/midi").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(song)))) {
            val controller = launchMain(intent)
            val activity = controller.get()
            // The handed-in file is looked at 500 ms after the first resume, so 600 ms covers that
            // delay.
            idle(600)
            waitUntil { !activity.isLoading }
            assertEquals("song.mid", activity.fileName())
            assertEquals(6, Player.instance.sequence.events.size)

            // A second resume with the same intent must not start another load.
            controller.pause().resume()
            idle(600)
            assertFalse("loaded again", activity.isLoading)
            // Destroyed so the next intent gets a fresh activity.
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun aFileThatIsNotMidiFailsTheLoadAndLeavesTheSongAndSceneRunning() {
        val activity = launchMain().get()
        activity.loadAndWait(song)
        // A failed load keeps the earlier song, its name and six events, and the renderer keeps
        // running.
        activity.loadAndWait(Smf.write("not a midi file".toByteArray(), "notes.txt"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressLayout).visibility)
        assertEquals("song.mid", activity.fileName())
        assertEquals(6, Player.instance.sequence.events.size)
        assertTrue("renderer running", activity.gLView().renderer.isRunning)
    }

    @Test
    fun playSendsEventsToTheSynthInFileOrderAndPausesItselfAtTheEnd() {
        val activity = launchMain().get()
        // A program change and a note at one tick; at 480 a note-off and the same note struck again.
        activity.loadAndWait(Smf.write(Smf.file(480, Smf.track(
            Smf.ev(0, 0xC0, 5), Smf.ev(0, 0x90, 60, 100), Smf.ev(480, 0x80, 60, 0), Smf.ev(0, 0x90, 60, 90),
            Smf.ev(240, 0xE0, 0, 0x50), Smf.ev(0, 0xB0, 7, 100), Smf.ev(240, 0x80, 60, 0)))))
        val playButton = activity.findViewById<ImageButton>(R.id.playButton)

        playButton.performClick()
        idle()
        assertEquals(R.mipmap.pause_active, shadowOf(playButton.drawable).createdFromResId)
        waitUntil { Player.instance.state == Player.State.PAUSED }
        idle(200)

        val sent = synthMessages()
        // The expected run starts at the second C0 05 in the log, so one C0 05 is logged before
        // the file's own; 3C is note 60, 64 velocity 100 and 5A velocity 90.
        assertEquals(listOf("C0 05", "90 3C 64", "80 3C 00", "90 3C 5A", "E0 00 50", "B0 07 64", "80 3C 00"),
            sent.dropWhile { it != "C0 05" }.drop(1).take(7))
        assertEquals(R.mipmap.play_button, shadowOf(playButton.drawable).createdFromResId)
        // At the end the time shows 00:01:0 and the slider is at 100, its maximum.
        assertEquals("00:01:0", activity.findViewById<TextView>(R.id.timeTextview).text)
        assertEquals(100, activity.findViewById<SeekBar>(R.id.positionSeekBar).progress)
    }

    @Test
    fun playButtonPausesAndWithAudioOffNothingIsPlayed() {
        val activity = launchMain().get()
        activity.loadAndWait(song)
        Settings.instance.isAudioEnabled = false
        val playButton = activity.findViewById<ImageButton>(R.id.playButton)

        playButton.performClick()
        waitUntil { Player.instance.sequence.position > 100 }
        playButton.performClick()
        idle()
        assertEquals(Player.State.PAUSED, Player.instance.state)
        assertEquals(R.mipmap.play_button, shadowOf(playButton.drawable).createdFromResId)
        // With audio off, no note-on (status 9x) reaches the log.
        assertTrue(synthMessages().none { it.startsWith("9") })
    }

    @Test
    fun stopGoesBackToZeroAndEndsTheSoundingNotes() {
        val activity = launchMain().get()
        activity.loadAndWait(song)
        // At position 700 note 64 is sounding, and the log is cleared so only what stop sends
        // counts.
        Player.instance.sequence.seekTo(700)
        ShadowLog.reset()

        activity.findViewById<View>(R.id.stopButton).performClick()
        assertEquals(0L, Player.instance.sequence.position)
        // Stop ends only the sounding note, 80 40 00 being a note-off for 64.
        assertEquals(listOf("80 40 00"), synthMessages())
    }

    @Test
    fun sliderAndHorizontalDragSeekWhilePaused() {
        val activity = launchMain().get()
        activity.loadAndWait(song)
        val slider = activity.findViewById<SeekBar>(R.id.positionSeekBar)

        // Slider progress 50 maps to position 500 in this song, where note 64 is the only note on.
        shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 50, true)
        assertEquals(500L, Player.instance.sequence.position)
        assertEquals(listOf(64.toByte()), Player.instance.sequence.noteOns.map { it.data1 })

        // From the top-down camera, dragging the finger left moves forward in time.
        Settings.instance.cameraPerspective = Camera.Perspective.TOP_DOWN
        activity.setCameraPerspective(Camera.Perspective.TOP_DOWN)
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 300f, 0)
        val move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 480f, 300f, 0)
        // A 20-pixel drag to the left, from x 500 to 480, must move the position past 500.
        activity.onScroll(down, move, 20f, 0f)
        assertTrue(Player.instance.sequence.position > 500L)
    }

    @Test
    fun clearEmptiesSequenceSceneAndFileNameAndResendsTheInstrument() {
        val activity = launchMain().get()
        activity.loadAndWait(song)
        Settings.instance.instrument = 40
        // Instrument 40 is 0x28, and with all channels chosen, clear sends a program change on
        // each of the 16 channels.
        Settings.instance.instrumentChannel = Settings.ALL_CHANNELS
        ShadowLog.reset()

        activity.findViewById<View>(R.id.clearButton).performClick()
        assertEquals(0, Player.instance.sequence.events.size)
        assertEquals("", activity.fileName())
        assertTrue(synthMessages().containsAll((0..15).map { String.format("%02X 28", 0xC0 + it) }))
        assertFalse(activity.gLView().renderer.isLoaded())
    }
}
