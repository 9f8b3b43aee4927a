/*
 * Holds one shared set of audio, display, instrument and camera options, stored as JSON in private
 * shared preferences. createInstance must run first: it opens the preferences, replaces the shared
 * instance with the saved copy if there is one, and then fills in the channel colors. save()
 * writes the whole object back under the same key.
 */
package quabenia.midi3d

import android.content.Context
import android.content.SharedPreferences

import quabenia.midi3d.shapes.myColor

import com.google.gson.Gson

class Settings {

    private val TAG = Settings::class.java.name

    var isAudioEnabled = true

    // what color for which channel
    val channelColors : Array<FloatArray> = Array<FloatArray>(16) { FloatArray(0) }

    // SETTINGS
    var isShowingPitchBends = true
    var isShowingCCs = false
    var isShowingBlueBackground = true
    var isBeatLinesEnabled = false
    var isShowingStars = false
    var isShowingNoteNames = false
    var isShowingVelocity = true

    // INSTRUMENT
    var instrumentChannel: Int = 0
    /**
     * Program number that Player sends through selectInstrument when the synth starts with no
     * sequence loaded.
     */
    var instrument : Int = 1

    // CAMERA
    var cameraPerspective: Camera.Perspective = Camera.Perspective.TOP_DOWN
    var cameraPositionZ: Float = 0f
    var xAngle: Float = 0f
    var yAngle: Float = 0f
    var zAngle: Float = 0f
    var ccToChangeCamera: Int = 0
    var ccCameraChangeChannel: Int = 0
    var ccToZoomCamera: Int = 0
    var ccToZoomCameraChannel: Int = 0
    var pitchBendZoomChannel: Int = 0

    /**
     * If createInstance has not run, sharedpreferences is null and nothing is stored.
     */
    fun save() {
        var editor : SharedPreferences.Editor? = sharedpreferences?.edit()
        val gson = Gson()
        val json = gson.toJson(this)
        editor?.putString(SETTINGS, json)
        editor?.apply()
    }

    /**
     * Runs after any restore, so colors decoded from saved JSON are always overwritten by this
     * fixed palette.
     */
    private fun configure() {

        // Set channel colors
        channelColors[0] = myColor.red()
        channelColors[1] = myColor.blue()
        channelColors[2] = myColor.cyan()
        channelColors[3] = myColor.green()
        channelColors[4] = myColor.yellow()
        channelColors[5] = myColor.purple()
        channelColors[6] = myColor.magenta()
        channelColors[7] = myColor.lightBlue()
        channelColors[8] = myColor.orange()
        channelColors[9] = myColor.gray()
        channelColors[10] = myColor.darkGreen()
        channelColors[11] = myColor.white()
        channelColors[12] = myColor.pink()
        channelColors[13] = myColor.brickRed()
        channelColors[14] = myColor.violet()
        channelColors[15] = myColor.seaGreen()

    }

    companion object {

        /**
         * One past the last channel index 15; Player sends the instrument to all 16 channels when
         * instrumentChannel equals this.
         */
        var ALL_CHANNELS = 16
            private set
        private var SETTINGS = "settings"
        private var SETTINGS_PREFERENCES = "settings_prefs"
        private var sharedpreferences: SharedPreferences? = null

        var instance = Settings()
            private set

        fun createInstance(context: Context) {
            // Restore preferences
            sharedpreferences = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE)
            // If no saved entry exists, the default-built instance is kept and only configured.
            if (sharedpreferences?.contains(SETTINGS) ?: throw NullPointerException()) {
                val gson = Gson()
                // Replaces the shared object, so any reference to the old instance keeps the old
                // values.
                instance = gson.fromJson(sharedpreferences?.getString(SETTINGS, ""), Settings::class.java)
            }

            instance.configure()
        }

    }
}
