/*
 * Runs MidiGLRenderer's callbacks on the test thread with a GL10 whose calls all return null, so
 * the renderer's placement logic runs without a GL context. Each test loads a file through the
 * activity and creates the surface. It then sets the sequence position and draws a frame, and
 * reads the results from the renderer's private fields by reflection: cube sizes and places, note
 * squares, the pool's window, face counts, the background and the beat lines.
 */
package quabenia.midi3d

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import quabenia.midi3d.Smf.ev
import quabenia.midi3d.midi.MIDIEvent
import quabenia.midi3d.shapes.Cube
import quabenia.midi3d.shapes.Line
import quabenia.midi3d.shapes.NoteSquares
import java.lang.reflect.Proxy
import java.nio.FloatBuffer
import javax.microedition.khronos.opengles.GL10

/** Job 17: the renderer's callbacks, run as the GL thread runs them (GL calls do nothing here). */
@RunWith(RobolectricTestRunner::class)
class SceneTest {
    private val activity = launchMain().get()
    private val renderer = activity.gLView().renderer
    /**
     * A dynamic proxy whose every GL10 method returns null, so the draw calls issue nothing.
     */
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    private fun x(ms: Long) = MIDIToScreen.timestampToX(ms)

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    private fun surface() {
        renderer.onSurfaceCreated(gl, null)
        renderer.onSurfaceChanged(gl, 1080, 1920)
        // Runs the main looper for 600 ms of its clock, so work the renderer posts there has run
        // before the first frame is drawn.
        idle(600)
    }

    private fun drawAt(position: Long) {
        Player.instance.sequence.position = position
        // notesAtPosition brings the sounding notes up to date with the new position before the
        // frame is drawn.
        Player.instance.sequence.notesAtPosition()
        renderer.onDrawFrame(gl)
    }

    @Test
    fun aLoadedSequenceIsDrawnWithEveryDisplayOptionAndItsCubesArePlacedByTimeNoteAndChannel() {
        activity.loadAndWait(Smf.write(Smf.twoNotes()))
        Settings.instance.apply { isShowingStars = true; isShowingNoteNames = true; isBeatLinesEnabled = true; isShowingPitchBends = true }
        surface()
        assertTrue(renderer.isRunning)
        for (position in 0L..1000L step 50) drawAt(position)

        val (first, second) = renderer.pool().noteCubes
        // The first note (60) spans 0 to 500 ms. Its width is half that span in x and its x is the
        // midpoint, so width reads as a half-extent. Note 60 sits at y 0, and note 64 sits four
        // note heights above it.
        assertEquals(x(500) / 2, first.getWidth(), 1e-4f)
        assertEquals(x(500) / 2, first.x, 1e-4f)
        assertEquals(0f, first.y, 1e-4f)
        assertEquals(MIDIToScreen.channelToZ(0), first.z, 1e-4f)
        assertEquals(x(500) + (x(1000) - x(500)) / 2, second.x, 1e-4f)
        assertEquals(4 * MIDIToScreen.NOTE_HEIGHT, second.y, 1e-4f)

        // Note names follow the cubes; the sounding note gets a turning position marker.
        val squares = field<NoteSquares>(renderer, "noteSquares").noteSquares
        assertTrue(squares[64].isVisible)
        assertEquals(second.x, squares[64].x, 1e-4f)
        assertTrue(field<List<Cube>>(renderer, "positionShapes")[0].angle > 0f)
    }

    @Test
    fun aPitchBendGrowsACubeOnTheSoundingNote() {
        activity.loadAndWait(Smf.write(Smf.twoNotes()))
        surface()
        drawAt(600)
        // A pitch bend on channel 0 at 600 ms, while note 64 (500 to 1000 ms) is sounding, gives
        // the second cube its bend cube.
        renderer.onMidiEventReceived(MIDIEvent(0xE0.toByte(), 0, 0x60))
        val bent = renderer.pool().noteCubes[1]
        assertNotNull(bent.pbCube)
        assertTrue(bent.pbCube!!.isAnimating)
    }

    @Test
    fun thePoolWindowFollowsThePosition() {
        // Each note is 480 ticks long, and the next one starts 4320 ticks after its end. That
        // makes 4800 ticks, or ten beats at 480 per beat and 120 bpm, so a note starts every 5000
        // ms.
        val notes = (0 until 12).flatMap { listOf(ev(if (it == 0) 0 else 4320, 0x90, 60, 100), ev(480, 0x80, 60, 0)) }
        // A note-on at 12 s that is never ended gets no cube.
        activity.loadAndWait(Smf.write(Smf.file(480, Smf.track(*notes.toTypedArray()), Smf.track(ev(11520, 0x90, 61, 100)))))
        activity.setCameraPerspective(Camera.Perspective.TOP_DOWN)
        fun inWindow(): List<Long> = mutableListOf<Long>().also { list -> renderer.pool().forEach { list.add(it.startTimestamp) } }

        assertEquals(listOf(0L, 5000L, 10000L), inWindow())
        // Playing moves the position on; the window takes in the cubes that come into it.
        Player.instance.sequence.position = 10000
        assertEquals((0..4).map { it * 5000L }, inWindow())
        Player.instance.sequence.seekTo(30000)
        renderer.refresh()
        assertEquals((2..8).map { it * 5000L }, inWindow())
    }

    @Test
    fun aDenseChannelCountsOnlyTheFacesItsBuffersHold() {
        // 900 notes of 20 ms, 30 ms apart, on channel 0: two faces a cube in each dimmed shade.
        val notes = (0 until 900).flatMap { listOf(ev(10, 0x90, 60, 100), ev(20, 0x80, 60, 0)) }
        // At 500 ticks per beat and 500000 µs per beat, a tick is 1 ms. The 900 notes therefore
        // start 30 ms apart and end near 27000 ms.
        activity.loadAndWait(Smf.write(Smf.file(500, Smf.track(*notes.toTypedArray()))))
        activity.setCameraPerspective(Camera.Perspective.TOP_DOWN)
        surface()
        drawAt(15000)
        val faces = field<Array<Array<Int>>>(renderer.pool(), "faceCount")
        // The first count matches the 900 cubes. The other two stop at 1500, short of the 1800
        // that two faces for each of 900 cubes would make.
        assertEquals(listOf(900, 1500, 1500), faces.map { it[0] })
    }

    @Test
    fun theBackgroundKeepsItsPlaceWhenTheSurfaceIsMadeAgain() {
        surface()
        drawAt(0)
        fun background() = field<Array<FloatBuffer>>(field(renderer, "backgroundPlane"), "vertices")[0].let { listOf(it.get(0), it.get(1), it.get(2)) }
        val placed = background()
        surface()
        drawAt(0)
        assertEquals(placed, background())
    }

    @Test
    fun beatLinesFollowTheTempoChanges() {
        activity.loadAndWait(Smf.write(Smf.file(480,
            Smf.track(Smf.tempo(0, 500000), Smf.tempo(960, 250000)),
            Smf.track(ev(0, 0x90, 60, 100), ev(4800, 0x80, 60, 0)))))
        Settings.instance.isBeatLinesEnabled = true
        surface()
        drawAt(1100)

        val lines = field<List<Line>>(field(renderer, "beatLines"), "beatLines")
        val xs = lines.map { field<FloatBuffer>(it, "VertexBuffer").get(0) }
        // The tempo is 120 bpm until tick 960 (1000 ms) and 240 bpm after it, so beats fall 500 ms
        // apart before 1000 ms and 250 ms apart after. List entries 48 to 52 are expected on those
        // times.
        assertEquals(listOf(x(0), x(500), x(1000), x(1250), x(1500)), xs.subList(48, 53))
    }

    @Test
    fun aLiveNoteGrowsItsCubeUntilItsNoteOff() {
        surface()
        Player.instance.sequence.position = 1000
        val on = MIDIEvent(0x92.toByte(), 70, 100, 1000)
        renderer.onMidiEventReceived(on)
        drawAt(1400)
        val cube = renderer.pool().noteCubes.first { it.midiEvent === on }
        // The note-on on channel 2 at 1000 ms has no note-off yet, so at 1400 ms its cube spans
        // from 1000 ms to the position.
        assertEquals((x(1400) - x(1000)) / 2, cube.getWidth(), 1e-4f)

        renderer.onMidiEventReceived(MIDIEvent(0x82.toByte(), 70, 0, 1400))
        drawAt(2000)
        // After the note-off at 1400 ms, the width stays fixed while the position moves on to
        // 2000.
        assertEquals((x(1400) - x(1000)) / 2, cube.getWidth(), 1e-4f)
    }
}
