package quabenia.midi3d

import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** Builds Standard MIDI Files byte by byte. */
object Smf {
    fun vlq(value: Int): ByteArray {
        val out = mutableListOf(value and 0x7F)
        var v = value shr 7
        while (v > 0) {
            out.add(0, (v and 0x7F) or 0x80)
            v = v shr 7
        }
        return ByteArray(out.size) { out[it].toByte() }
    }

    /** An event: its delta time, then its bytes as written in the file. */
    fun ev(delta: Int, vararg bytes: Int) = vlq(delta) + ByteArray(bytes.size) { bytes[it].toByte() }

    fun tempo(delta: Int, microsecondsPerBeat: Int) =
        ev(delta, 0xFF, 0x51, 3, microsecondsPerBeat shr 16, (microsecondsPerBeat shr 8) and 0xFF, microsecondsPerBeat and 0xFF)

    fun track(vararg events: ByteArray): ByteArray {
        val body = events.fold(ByteArray(0)) { a, b -> a + b } + ev(0, 0xFF, 0x2F, 0)
        return "MTrk".toByteArray() + int32(body.size) + body
    }

    fun file(ticksPerBeat: Int, vararg tracks: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("MThd".toByteArray())
        out.write(int32(6))
        out.write(byteArrayOf(0, if (tracks.size > 1) 1 else 0, 0, tracks.size.toByte(), (ticksPerBeat shr 8).toByte(), ticksPerBeat.toByte()))
        tracks.forEach { out.write(it) }
        return out.toByteArray()
    }

    /** Two notes on channel 0 (60 at 0 ms, 64 at 500 ms, 480 ticks each at 120 bpm), a bend and a control change. */
    fun twoNotes() = file(480, track(
        ev(0, 0x90, 60, 100), ev(480, 0x80, 60, 0), ev(0, 0x90, 64, 90), ev(240, 0xE0, 0, 0x50),
        ev(0, 0xB0, 7, 100), ev(240, 0x80, 64, 0)))

    fun write(bytes: ByteArray, name: String = "song.mid"): File =
        File.createTempFile("midi3d", null).let { dir ->
            dir.delete(); dir.mkdirs(); File(dir, name).apply { writeBytes(bytes) }
        }

    private fun int32(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
}

/** Runs the main looper for the given time of its clock. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits for work on other threads (the player's timer, a file load) while the main looper runs. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
        idle(10)
    }
}

/** Starts the main screen as the launcher does, with an optional intent, after clearing the player. */
fun launchMain(intent: Intent? = null): ActivityController<MidiSurfaceActivity> {
    Player.instance.stop()
    Player.instance.sequence.clear()
    Player.instance.channelsEnabled.fill(true)
    Player.instance.sequence.instrumentsPerChannel.fill(0)
    // This test's application has saved nothing yet, so Settings starts from the defaults.
    reloadSettings()
    val controller = if (intent == null) Robolectric.buildActivity(MidiSurfaceActivity::class.java)
        else Robolectric.buildActivity(MidiSurfaceActivity::class.java, intent)
    controller.setup()
    idle()
    return controller
}

/** Makes Settings anew from what is saved, as a new start of the app does: the singleton outlives each test's application. */
fun reloadSettings() {
    Settings::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, Settings())
    Settings.createInstance(RuntimeEnvironment.getApplication())
}

/** Loads the file the way the app does (progress overlay, parse off the main thread) and waits for it. */
fun MidiSurfaceActivity.loadAndWait(file: File) {
    loadMidiFile(android.net.Uri.fromFile(file))
    waitUntil { !isLoading }
}

/** The messages the synth stand-in was sent, as its log shows them ("90 3C 64"). */
fun synthMessages(): List<String> =
    ShadowLog.getLogsForTag("MidiDriver").map { it.msg.removePrefix("write ") }

/** The activity's GL view, the last child of its root layout. */
fun MidiSurfaceActivity.gLView(): MidiSurfaceView =
    findViewById<android.view.ViewGroup>(R.id.rootLayout).let { root ->
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<MidiSurfaceView>().single()
    }

/** The renderer's note cube pool. */
fun MidiGLRenderer.pool() = javaClass.getDeclaredField("noteCubePool").apply { isAccessible = true }.get(this) as quabenia.midi3d.shapes.NoteCubePool
