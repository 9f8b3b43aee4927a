package quabenia.midi3d

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Starts the app in Robolectric as the launcher would: the manifest's launcher activity under the
 * Midi3d application. Given -Dmidi.file=PATH, the file is handed in with ACTION_VIEW, as a file
 * manager does. Then it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        System.getProperty("midi.file")?.takeIf { it.isNotEmpty() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(Uri.fromFile(File(it).absoluteFile), "audio/midi")
        }
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get() as MidiSurfaceActivity

        // The opened file is looked at 500 ms after the first resume, then parsed off the main thread.
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(600))
        val deadline = SystemClock.uptimeMillis() + 10_000
        while (activity.isLoading && SystemClock.uptimeMillis() < deadline) {
            Thread.sleep(10)
            looper.idle()
        }
        looper.idleFor(Duration.ofMillis(200))

        println("Main screen: " + activity.javaClass.simpleName + " under " + activity.application.javaClass.simpleName)
        println("Camera: " + activity.findViewById<TextView>(R.id.cameraTextView).text)
        println("File: " + activity.findViewById<TextView>(R.id.fileNameTextView).text)
        println("Time: " + activity.findViewById<TextView>(R.id.timeTextview).text)
        println("Events: " + Player.instance.sequence.events.size)
    }
}
