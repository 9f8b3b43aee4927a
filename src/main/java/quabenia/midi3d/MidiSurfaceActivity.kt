/*
 * Shows a MIDI sequence as a 3D scene and drives its playback, editing and camera from touch,
 * on-screen buttons, a settings panel and incoming MIDI. The activity owns a MidiSurfaceView whose
 * renderer draws the sequence held by the shared Player singleton, and it registers itself as the
 * listener of both Player and MIDIVirtualClient. Files arrive from the launching intent or the
 * document picker and are parsed on a background thread. While the activity is resumed, a 100 ms
 * handler loop updates the time label and the seek bar. onCreate builds the views, onResume adds
 * the GL view once and loads any pending file, and onStop pauses playback, the renderer and the
 * synth.
 */
package quabenia.midi3d

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.OpenableColumns
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat

import quabenia.midi3d.fragments.SettingsFragment
import quabenia.midi3d.midi.MIDIEvent
import quabenia.midi3d.midi.MIDIVirtualClient

import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation

import java.io.IOException
import java.io.InputStream

import kotlin.math.abs

import calvidex.synthesizer.core.midi.MidiFile

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Acts as its own gesture, double-tap and scale listener, so the detectors created in onCreate
 * call back into this class. The MidiSurfaceListener overrides apply settings and camera changes,
 * PlayerListener reports playback state, and OnMIDIReceived delivers raw incoming MIDI bytes.
 */
class MidiSurfaceActivity : AppCompatActivity(),
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener,
        MidiSurfaceListener, PlayerListener, MIDIVirtualClient.OnMIDIReceived {
    private val TAG = MidiSurfaceActivity::class.java.name

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so a recreated activity
     * keeps its file and intent state.
     */
    private val IS_INTENT_EXPIRED = "isIntentExpired"
    private val MIDI_FILE_URI = "midiFileURI"

    private lateinit var rootLayout: RelativeLayout
    private lateinit var buttonLayout: LinearLayout
    private lateinit var detector: GestureDetectorCompat
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    /**
     * Camera cycle counter that updateCamera reduces modulo 6; setCameraPerspective then resets it
     * to the chosen perspective's number.
     */
    private var viewCount = 0
    private lateinit var gLView: MidiSurfaceView
    private lateinit var timeTextview: TextView
    private var isDoubleTapEnabled = true
    /**
     * Set once a file has been picked through the document picker, so onResume stops treating the
     * launching intent as the file source.
     */
    private var isIntentExpired = false
    private lateinit var playButton: ImageButton
    private lateinit var stopButton: ImageButton
    private lateinit var cameraLeftButton: ImageButton
    private lateinit var cameraRightButton: ImageButton
    private lateinit var settingsButton: ImageButton
    private lateinit var cameraTextView: TextView
    private lateinit var positionSeekBar: SeekBar
    /**
     * Filled on the first onHelp call and reused for every later toggle.
     */
    private val balloons = mutableListOf<HelpItem>()
    private var isShowingHelp = false
    private var isInitialized = false
    private lateinit var progressLayout: RelativeLayout
    private lateinit var progressTextView: TextView

    /**
     * Created while the activity is constructed on the main thread, so posted blocks (the timer
     * ticks and the delayed intent open) run on the UI thread.
     */
    private val handler = Handler()
    /**
     * Guards the timer loop; each tick reposts itself only while this is true.
     */
    private var isRunning = false
    /**
     * Set by onActivityResult and consumed by onResume, which runs after the picker returns and
     * performs the actual load.
     */
    private var isLoadingOnResume = false
    private var midiFileUri: Uri? = null
    /**
     * True from the start of loadMidiFile until its UI-thread completion block has run.
     */
    internal var isLoading = false
    internal val settingsFragment = SettingsFragment()
    private var isShowingButtonBar = true

    /**
     * Must match the check in onActivityResult for picker results to be recognised.
     */
    private val READ_REQUEST_CODE = 56

    /**
     * Holds a help balloon with the view it is anchored to and the x and y offsets passed to
     * Balloon.show.
     */
    data class HelpItem(val balloon: Balloon, val view: View, val xOff: Int, val yOff: Int)

    public override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * The window feature has to be requested before setContentView, which follows further
         * down.
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN)

        /**
         * After recreation, the same file URI and the expired-intent flag are restored so onResume
         * reloads that file rather than the launching intent.
         */
        if (savedInstanceState != null) {
            isIntentExpired = savedInstanceState.getBoolean(IS_INTENT_EXPIRED, false)
            midiFileUri = savedInstanceState.getParcelable(MIDI_FILE_URI) as Uri?
        }

        scaleGestureDetector = ScaleGestureDetector(this, this)

        // Create the GLSurfaceView instance; it is added to the root layout in onResume.
        gLView = MidiSurfaceView(this)
        /**
         * Player is a singleton, so this assignment replaces any listener left by an earlier
         * activity instance.
         */
        Player.instance.listener = this

        setContentView(R.layout.activity_midi_surface)
        rootLayout = findViewById(R.id.rootLayout)
        buttonLayout = findViewById(R.id.buttonLayout)
        timeTextview = findViewById(R.id.timeTextview)
        playButton = findViewById(R.id.playButton)
        stopButton = findViewById(R.id.stopButton)
        cameraLeftButton = findViewById(R.id.cameraLeftButton)
        cameraRightButton = findViewById(R.id.cameraRightButton)
        settingsButton = findViewById(R.id.settingsButton)
        cameraTextView = findViewById(R.id.cameraTextView)
        positionSeekBar = findViewById(R.id.positionSeekBar)
        progressLayout = findViewById(R.id.progressLayout)
        progressTextView = findViewById(R.id.progressTextView)

        /**
         * Tints the progress track white.
         */
        positionSeekBar.progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        positionSeekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            var isFromUser = false
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isFromUser = false
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                isFromUser = fromUser

                // Only user drags seek, and only while the player is not running. Progress is read
                // as a percent of the sequence length: with progress 25 and length 8000, the seek
                // target is 2000. The refresh redraws the scene at the new position.
                if (fromUser) {
                    Log.d(TAG, String.format("%d", seekBar!!.progress))
                    if (Player.instance.state != Player.State.RUNNING) {
                        val position = (progress / 100.0f) * Player.instance.sequence.length
                        Player.instance.sequence.seekTo(position.toLong())
                        gLView.renderer.refresh()
                    }
                }
            }

        })

        /**
         * Handles both simple gestures and double taps; onTouchEvent feeds it every activity touch
         * event.
         */
        detector = GestureDetectorCompat(this, this)
        detector.setOnDoubleTapListener(this)

        supportActionBar?.hide()

        /**
         * Clearing first leaves this activity as the only receiver of virtual MIDI input.
         */
        MIDIVirtualClient.Instance().midiListeners.clear()
        MIDIVirtualClient.Instance().midiListeners.add(this)

        /**
         * Starts the camera counter and label from the saved perspective, so the arrow buttons
         * step on from it.
         */
        viewCount = Settings.instance.cameraPerspective.number
        cameraTextView.text = Settings.instance.cameraPerspective.displayName
    }

    /**
     * Synth start errors are only logged, so the activity still opens without sound.
     */
    public override fun onStart() {
        super.onStart()
        try {
            Player.instance.startSynth()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public override fun onResume() {
        super.onResume()

        // Pairs with stopTimer in onStop.
        startTimer()

        // On the first resume the GL view is added after the layout's controls, so those controls
        // are raised above it, and the settings panel is opened. On later resumes the renderer,
        // halted in onStop, is started again.
        if (!isInitialized)
        {
            isInitialized = true
            rootLayout.addView(gLView)

            rootLayout.bringChildToFront(buttonLayout)
            rootLayout.bringChildToFront(timeTextview)
            rootLayout.bringChildToFront(cameraTextView)
            rootLayout.bringChildToFront(positionSeekBar)

            onSetting(gLView) // show settings on first open
        } else {
            gLView.renderer.start(true)
        }

        // Three cases follow: a file just picked, then the normal case where the launching intent
        // is still the source, then the case after a picker result where only an already known URI
        // is reloaded.
        if (isLoadingOnResume) {
            isLoadingOnResume = false
            loadMidiFile(midiFileUri!!)
        } else if (!isIntentExpired) {
            if (!Player.instance.sequence.isLoaded()) {
                Log.d(TAG, "loading opened file")
                if (midiFileUri != null) {
                    loadMidiFile(midiFileUri!!)
                } else {
                    // With no known URI, the launching intent is read 500 ms later on the UI
                    // thread.
                    handler.postDelayed({ -> openSelectedFile()}, 500)
                }
            } else if (!gLView.renderer.isLoaded()) {
                gLView.renderer.loadSequence()
            }
        } else {
            if (!Player.instance.sequence.isLoaded() && midiFileUri != null) {
                loadMidiFile(midiFileUri!!)
            } else if (Player.instance.sequence.isLoaded() && !gLView.renderer.isLoaded()) {
                gLView.renderer.loadSequence()
            }
        }
    }

    /**
     * Undone step by step by onStart (synth) and onResume (timer and renderer). Errors are logged
     * so the rest of the stop continues.
     */
    public override fun onStop() {
        super.onStop()

        try {
            stopTimer()
            Player.instance.pause()
            gLView.renderer.start(false)
            Player.instance.stopSynth()
        }
        catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only records the picked URI; loading is left to onResume through isLoadingOnResume. The
     * intent counts as expired on any OK result, even one without data.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            isIntentExpired = true

            Log.d(TAG, "loading selected file")
            resultData?.data?.also { uri ->
                midiFileUri = uri
                isLoadingOnResume = true
            }
        }
    }

    /**
     * Parses on an Anko background thread and returns to the UI thread to hide the progress
     * overlay and pass the new name to the settings panel. openMidiFile(Uri) catches its own
     * exceptions, so the completion block runs even when parsing fails.
     */
    fun loadMidiFile(uri: Uri) {
        isLoading = true
        midiFileUri = uri
        showProgress(String.format("Loading %s...", getFileName(uri)))
        doAsync {
            openMidiFile(uri)

            uiThread {
                progressLayout.visibility = View.GONE
                settingsFragment.midiFragment.setFilename(Player.instance.sequence.name)
                isLoading = false
            }
        }
    }

    /**
     * State is written before super so it is included in the saved bundle.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        outState.run {
            putBoolean(IS_INTENT_EXPIRED, isIntentExpired)
            if (midiFileUri != null)
                putParcelable(MIDI_FILE_URI, midiFileUri)
        }

        super.onSaveInstanceState(outState)
    }

    /**
     * ACTION_VIEW carries the file in the intent data and ACTION_SEND in EXTRA_STREAM; any other
     * action loads nothing. A URI equal to the one already loaded is skipped.
     */
    private fun openSelectedFile() {
        if (intent != null) {
            // Figure out what to do based on the intent type
            var uri: Uri? = null
            if (Intent.ACTION_VIEW == intent.action)
                uri = intent.data
            else if (Intent.ACTION_SEND == intent.action) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM)
            }

            if (uri != null && uri != Player.instance.sequence.uri) {
                loadMidiFile(uri)
            }
        }
    }

    /**
     * JvmOverloads also generates a one-argument overload for Java callers.
     */
    @JvmOverloads
    fun showProgress(message: String, useAutoCancel: Boolean = true) {
        // Raises the overlay above the GL view and the controls before showing it.
        rootLayout.bringChildToFront(progressLayout)
        progressTextView.text = message
        progressLayout.visibility = View.VISIBLE
    }

    fun startTimer() {
        isRunning = true
        executeTimer()
    }

    fun stopTimer() {
        isRunning = false
    }

    /**
     * A self-rescheduling loop: each tick updates the label and seek bar and posts the next tick
     * 100 ms later, and clearing isRunning ends the chain at the next tick.
     */
    fun executeTimer() {
        handler.postDelayed(
            {
                if (isRunning) {
                    timeTextview.text = Player.instance.sequence.formattedPosition()
                    updateSeekBar()
                    executeTimer()
                }
            },
            100)
    }

    private fun updateSeekBar() {
        // Percent of the way through: position 3000 of length 12000 gives 25, matching the 0 to
        // 100 scale the seek listener reads.
        val percent = (Player.instance.sequence.position.toFloat() / Player.instance.sequence.length * 100).toInt()
        positionSeekBar.progress = percent
    }

    /**
     * Stops playback, empties the sequence and the scene, and reapplies the saved instrument.
     * Dropping the URI keeps onResume from reloading the old file.
     */
    override fun onClear() {
        Player.instance.stop()
        Player.instance.sequence.clear()
        gLView.renderer.clear()
        Player.instance.selectInstrument(Settings.instance.instrument.toByte())
        midiFileUri = null
    }

    /**
     * Only toggles the player; the button image changes when onPlayerStateChanged reports the new
     * state.
     */
    fun onPlay(v: View) {
        if (Player.instance.isPlaying())
            Player.instance.pause()
        else
            Player.instance.play()
    }

    fun onToggleCameraLeft(v: View) {
        // Steps back one of six views with wraparound: 0 becomes (0 + 5) % 6 = 5.
        viewCount = (viewCount + 6 - 1) % 6

        updateCamera()
        settingsFragment.displayFragment.refresh()
    }

    fun onToggleCamera(v: View) {
        // Steps forward; updateCamera wraps the value, so 5 + 1 = 6 selects view 0.
        viewCount++

        updateCamera()
        settingsFragment.displayFragment.refresh()
    }

    /**
     * Pauses playback first. The first call puts the fragment into the root layout container;
     * later calls refresh its filename and toggle its visibility.
     */
    fun onSetting(v: View) {
        Player.instance.pause()

        if (settingsFragment.isAdded) {
            settingsFragment.midiFragment.setFilename(Player.instance.sequence.name)
            settingsFragment.toggleVisibility()
        } else {
            var fragTransaction = supportFragmentManager.beginTransaction()
            fragTransaction.replace(R.id.rootLayout, settingsFragment)
            fragTransaction.commit()
        }
    }

    /**
     * Clears the renderer's isRunning flag for the stop and refresh, and sets it again afterwards.
     */
    fun onRestart(v: View) {
        gLView.renderer.isRunning = false
        Player.instance.stop()
        gLView.renderer.refresh()
        gLView.renderer.isRunning = true
    }

    /**
     * Each call flips between showing and dismissing all six balloons, with each balloon shown at
     * its anchor view plus the stored offsets.
     */
    fun onHelp(v: View) {
        isShowingHelp = !isShowingHelp
        if (balloons.size == 0) {
            var balloon = createBalloonWithText("Position Slider")
            balloons.add(HelpItem(balloon, positionSeekBar, 1500, -150))
            balloon = createBalloonWithText("Toggle Camera View")
            balloons.add(HelpItem(balloon, cameraRightButton, 0, 0))
            balloon = createBalloonWithText("Long Press Anywhere to Show/Hide Buttons")
            balloons.add(HelpItem(balloon, rootLayout, 0, 200))
            balloon = createBalloonWithText("Pinch and Pan to move the camera")
            balloons.add(HelpItem(balloon, rootLayout, 500, 400))
            balloon = createBalloonWithText("Show Settings Panel")
            balloons.add(HelpItem(balloon, settingsButton, 0, -250))
            balloon = createBalloonWithText("Camera View", 0.9f, ArrowOrientation.TOP)
            balloons.add(HelpItem(balloon, cameraTextView, 0, 0))
        }

        if(isShowingHelp) {
            balloons.forEach() { item -> item.balloon.show(item.view, item.xOff, item.yOff)}
        } else {
            balloons.forEach() { item -> item.balloon.dismiss() }
        }
    }

    private fun updateCamera() {
        // abs keeps the index in 0 to 5, so for example a count of 13 gives 1.
        val perspectiveId: Int = Math.abs(viewCount % 6)
        val cameraPerspective = Camera.Perspective.forValue(perspectiveId)
        setCameraPerspective(cameraPerspective)
    }

    /**
     * Default balloon: its arrow sits at 10 percent along its width and points down.
     */
    fun createBalloonWithText(text: String): Balloon {
        return createBalloonWithText(text, 0.1f, ArrowOrientation.BOTTOM)
    }

    fun createBalloonWithText(text: String, arrowPosition: Float, orientation: ArrowOrientation): Balloon {
        // Builds a balloon 30 percent of the screen width and 50 high, using the app colours and a
        // fade animation.
        return Balloon.Builder(baseContext)
            .setArrowSize(10)
            .setWidthRatio(0.3f)
            .setHeight(50)
            .setArrowPosition(arrowPosition)
            .setArrowOrientation(orientation)
            .setCornerRadius(4f)
            .setAlpha(.9f)
            .setText(text)
            .setTextColorResource(R.color.white)
            .setBackgroundColorResource(R.color.colorPrimary)
            .setBalloonAnimation(BalloonAnimation.FADE)
            .build()
    }

    override fun onAbout() {
        startActivity(Intent(this, AboutActivity::class.java))
    }

    /**
     * The scale detector sees every event first and its result is ignored, so a pinch can also
     * reach the scroll handler. The activity's default handling runs only when the gesture
     * detector does not consume the event.
     */
    public override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleGestureDetector.onTouchEvent(event)
        return detector.onTouchEvent(event) || super.onTouchEvent(event)
    }

    /**
     * Returning true makes the gesture detector report the down event as consumed.
     */
    override fun onDown(event: MotionEvent): Boolean {
        Log.d(TAG,"onDown: $event")
        return true
    }

    override fun onFling(event1: MotionEvent, event2: MotionEvent,
                         velocityX: Float, velocityY: Float): Boolean {
        Log.d(TAG, "onFling: $event1 $event2")
        return true
    }

    /**
     * A long press anywhere flips the controls between visible and invisible.
     */
    override fun onLongPress(event: MotionEvent) {
        Log.d(TAG,"onLongPress: $event")
        showButtonBar(!isShowingButtonBar)
    }

    /**
     * Each display toggle is stored in Settings and saved at once; among these, only the stars
     * toggle also notifies the renderer.
     */
    override fun showBeats(isShowingBeats: Boolean) {
        Settings.instance.isBeatLinesEnabled = isShowingBeats
        Settings.instance.save()
    }

    override fun showBackground(isShowingBackground: Boolean) {
        Settings.instance.isShowingBlueBackground = isShowingBackground
        Settings.instance.save()
    }

    override fun showStars(isShowingStars: Boolean) {
        Settings.instance.isShowingStars = isShowingStars
        Settings.instance.save()
        gLView.renderer.onStarsEnabled()
    }

    override fun showNotes() {

    }

    /**
     * The camera label and seek bar follow the button bar. INVISIBLE keeps their layout space.
     */
    private fun showButtonBar(isShowingBar: Boolean) {
        isShowingButtonBar = isShowingBar
        buttonLayout.visibility = if (isShowingButtonBar) View.VISIBLE else View.INVISIBLE
        cameraTextView.visibility = buttonLayout.visibility
        positionSeekBar.visibility = buttonLayout.visibility
    }

    /**
     * Only seeks while the player is not running. The drag, as a fraction of the view width,
     * scales the time span covered by half the camera's Z distance: 270 px on a 1080 px view with
     * a 4000 span moves 1000 forward. distanceX is the previous x minus the current x, so dragging
     * left moves forward.
     */
    private fun seekWithDistance(distanceX: Float) {
        if (Player.instance.state != Player.State.RUNNING) {
            val percentOfScreen = distanceX / gLView.measuredWidth
            val timeInCamera: Float = MIDIToScreen.xToTimestamp(gLView.renderer.camera.cameraZ / 2).toFloat()
            val deltaTime = percentOfScreen * timeInCamera
            val newSeek: Float = Player.instance.sequence.position + deltaTime
            Player.instance.sequence.seekTo(newSeek.toLong())
        }
    }

    /**
     * How drags map depends on the perspective. From BEHIND, horizontal drags pan across the note
     * range (noteDataToY(127)) and vertical drags pan across the channel range (channelToZ(16)).
     * The two side views seek horizontally and pan channels vertically with opposite signs. Every
     * other view seeks horizontally and pans vertically by an amount scaled to the camera
     * distance.
     */
    override fun onScroll(event1: MotionEvent, event2: MotionEvent,
                          distanceX: Float, distanceY: Float): Boolean {
        val perspective = gLView.renderer.camera.perspectiveType
        if (perspective == Camera.Perspective.BEHIND) {
            gLView.renderer.scroll(
                0f,
                (distanceX / gLView.measuredWidth) * MIDIToScreen.noteDataToY(127),
                (distanceY / gLView.measuredHeight) * MIDIToScreen.channelToZ(16)
            )
        } else if (perspective == Camera.Perspective.SIDE_LEFT) {
            seekWithDistance(distanceX)
            gLView.renderer.scroll(
                0f,
                0f,
                -(distanceY / gLView.measuredHeight) * MIDIToScreen.channelToZ(16))
        } else if (perspective == Camera.Perspective.SIDE_RIGHT) {
            seekWithDistance(distanceX)
            gLView.renderer.scroll(
                0f,
                0f,
                distanceY / gLView.measuredHeight * MIDIToScreen.channelToZ(16))
        } else {
            seekWithDistance(distanceX)
            gLView.renderer.scroll(
                0f,
                distanceY / gLView.measuredHeight * abs(gLView.renderer.camera.cameraZ),
                0f)
        }
        return true
    }

    override fun onShowPress(event: MotionEvent) {
        Log.d(TAG, "onShowPress: $event")
    }

    override fun onSingleTapUp(event: MotionEvent): Boolean {
        Log.d(TAG, "onSingleTapUp: $event")
        return true
    }

    override fun onDoubleTap(event: MotionEvent): Boolean {
        Log.d(TAG,"onDoubleTap: $event")
        return true
    }

    override fun onDoubleTapEvent(event: MotionEvent): Boolean {
        Log.d(TAG, "onDoubleTapEvent: $event")
        return true
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        Log.d(TAG, "onSingleTapConfirmed: $event")
        return true
    }

    /**
     * The scale factor is relative to the previous scale event; returning true makes the detector
     * measure the next factor from this one, so each zoom call applies one increment.
     */
    override fun onScale(detector: ScaleGestureDetector?): Boolean {
        Log.d(TAG, String.format("zoom: %f", detector?.scaleFactor))

        gLView.renderer.zoom(detector!!.scaleFactor)
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector?) {
    }

    /**
     * Player callbacks may arrive off the UI thread, so view updates are posted to it. Other
     * states update only the seek bar.
     */
    override fun onPlayerStateChanged(state: Player.State) {
        runOnUiThread {
            updateSeekBar()
            when (state) {
                Player.State.RUNNING -> updateRunningUI()
                Player.State.PAUSED -> updatePausedUI()
                else -> {}
            }
        }
    }

    private fun updateRunningUI() {
        playButton.setImageResource(R.mipmap.pause_active)
    }

    /**
     * Pausing brings the controls back if a long press had hidden them.
     */
    private fun updatePausedUI() {
        playButton.setImageResource(R.mipmap.play_button)
        showButtonBar(true)
    }

    override fun setCameraAngle(xAngle: Float, yAngle: Float, zAngle: Float, axis: Camera.CameraAxis) {
        gLView.renderer.camera.moveCamera(xAngle, yAngle, zAngle, false, axis)
    }

    override fun enableChannel(channel: Int, isEnabling: Boolean) {
        gLView.renderer.enableChannel(channel, isEnabling)
    }

    override fun closeSettings() {
        settingsFragment.toggleVisibility()
    }

    override fun selectInstrument(instrument: Int) {
        Settings.instance.instrument = instrument
        Settings.instance.save()

        // The instrument is always saved, and sent to the player when it is a program, 0 included.
        if (instrument >= 0) {
            Player.instance.selectInstrument(instrument.toByte())
        }
    }

    /**
     * Opens the endpoint screen with the MIDI-out flag set; configureMidi opens it without the
     * flag.
     */
    override fun configureMidiOut() {
        val toMidiEndPoints: Intent = Intent(this, MidiEndpointActivity::class.java)
        toMidiEndPoints.putExtra(MidiEndpointActivity.IS_MIDI_OUT, true)
        startActivity(toMidiEndPoints)
    }

    override fun configureMidi() {
        startActivity(Intent(this, MidiEndpointActivity::class.java))
    }

    override fun configureBluetooth() {
        startActivity(Intent(this, MIDIBLEActivity::class.java))
    }

    /**
     * Saves the perspective, applies it to the renderer and labels it with the renderer camera's
     * name for it.
     */
    override fun setCameraPerspective(perspective: Camera.Perspective) {
        Settings.instance.cameraPerspective = perspective
        Settings.instance.save()
        // The ◀ ▶ buttons and the camera-change control change step on from the chosen view.
        viewCount = perspective.number
        gLView.renderer.setPerspectiveType(perspective)
        cameraTextView.text = gLView.renderer.camera.getPerspectiveName()
    }

    /**
     * Draws the event in the scene and forwards it to the virtual MIDI client; onEventTriggered
     * does the same.
     */
    override fun onEventCreated(event: MIDIEvent) {
        gLView.renderer.onMidiEventReceived(event)
        MIDIVirtualClient.Instance().sendMessage(event)
    }

    override fun onEventTriggered(event: MIDIEvent) {
        gLView.renderer.onMidiEventReceived(event)
        MIDIVirtualClient.Instance().sendMessage(event)
    }

    /**
     * Stamps the event with the current sequence position. While running, it is recorded into the
     * sequence: note-ons go to the pending list and note-offs are linked to them, then it is drawn
     * and forwarded. Otherwise it is played at once and forwarded, but not recorded. Control
     * changes are handled in both cases, and any failure is only logged.
     */
    override fun onEventReceived(status: Byte, note: Byte, velocity: Byte) {
        try {
            val event = MIDIEvent(status, note, velocity)

            event.timestamp = Player.instance.sequence.position
            if (Player.instance.state == Player.State.RUNNING) {
                Player.instance.sequence.addEvent(event)
                // -112 is note on (0x90), -128 is note off (0x80)
                if (event.statusCode.toInt() == -112) {
                    // The add runs under the sequence's monitor, so it cannot interleave with
                    // other code that locks the same sequence.
                    synchronized(Player.instance.sequence) {
                        Player.instance.sequence.noteOns.add(event)
                    }
                } else if (event.statusCode.toInt() == -128) {
                    Player.instance.sequence.linkNoteOff(event)
                }
                onEventCreated(event)
            } else {
                Player.instance.playEvent(event)
                MIDIVirtualClient.Instance().sendMessage(event)
            }

            // -80 is control change (0xB0)
            if (event.statusCode.toInt() == -80) {
                onCCEventReceived(event)
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * Settings hold 1-based CC numbers while data1 is 0-based, so a camera CC of 20 matches data1
     * 19. The camera advances only when the value is above 0, and the view update runs on the UI
     * thread. The zoom CC maps value 64 to a factor of 1.0, 127 to about 1.98 and 0 to 0.
     */
    fun onCCEventReceived(event: MIDIEvent) {
        if ((Settings.instance.ccToChangeCamera - 1).toByte() == event.data1 &&
                Settings.instance.ccCameraChangeChannel.toByte() == event.channel) {
            if (event.data2 > 0) {
                viewCount++
                runOnUiThread { updateCamera() }
            }
        } else if ((Settings.instance.ccToZoomCamera - 1).toByte() == event.data1 &&
                Settings.instance.ccToZoomCameraChannel.toByte() == event.channel) {
            gLView.renderer.zoom(event.data2.toFloat() / 64)
        }
    }

    override fun onConfigReceived(configData: ByteArray) {

    }

    /**
     * The picked file comes back through onActivityResult and is loaded on the next onResume.
     */
    override fun openMIDIFile() {
        performFileSearch()
    }

    /**
     * Parse errors from MidiFile propagate to the caller as exceptions.
     */
    @Throws(IOException::class)
    fun openMidiFile(inputStream: InputStream) {
        Player.instance.stop()
        // Playback is stopped and the position reset, then the file is read. The renderer is halted
        // only once the file has been read, so a file that fails to load leaves it running, and it
        // is restarted after the new sequence has been loaded into it.
        Player.instance.sequence.position = 0

        val file = MidiFile(inputStream)
        gLView.renderer.start(false)

        val header = file.header

        Log.d(TAG, String.format("midifile: %d %d", file.trackCount,  header.ticksPerBeat))

        Player.instance.sequence.midiFileToSequence(file)
        gLView.renderer.loadSequence()
        gLView.renderer.start(true)
    }

    /**
     * Closes the stream after parsing. The URI and name are stored only after a successful parse;
     * a null stream or a parse error is logged and leaves the previous values in place.
     */
    fun openMidiFile(uri: Uri) {
        try {
            contentResolver.openInputStream(uri)!!.use { openMidiFile(it) }
            Player.instance.sequence.uri = uri
            Player.instance.sequence.name = getFileName(uri)
        }
        catch (e: java.lang.Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * The result comes back to onActivityResult under READ_REQUEST_CODE.
     */
    fun performFileSearch() {

        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            // Filter to only show results that can be "opened", such as a
            // file (as opposed to a list of contacts or timezones)
            addCategory(Intent.CATEGORY_OPENABLE)

            // Filter to show only MIDI files.
            type = "audio/midi"
        }

        startActivityForResult(intent, READ_REQUEST_CODE)
    }

    /**
     * Content URIs are named by their DISPLAY_NAME column. Otherwise the name is the text after
     * the last slash of the path, so a file URI ending in /music/song.mid gives song.mid and a
     * path without a slash is returned whole. A failure in the first step returns the name found
     * so far, which may be empty.
     */
    fun getFileName(uri: Uri): String {
        var result = ""
        var path: String
        try {
            val uriScheme = uri.scheme!!
            if (uriScheme == "content") {
                // The query may return null, which is checked before use; use closes the cursor.
                contentResolver.query(uri, null, null, null, null).use { cursor ->
                    if (cursor != null && cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    }
                }
            }

            if (result.isEmpty()) {
                path = uri.path!!
            } else {
                return result
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return result
        }
        try {
            val cut = path.lastIndexOf('/')
            return if (cut != -1) {
                path.substring(cut + 1)
            } else path
        } catch (e: java.lang.Exception) {
            result = path
            e.printStackTrace()
        }
        return result
    }
}
