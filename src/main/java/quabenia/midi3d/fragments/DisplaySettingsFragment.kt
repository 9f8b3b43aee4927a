/*
 * Builds a display-settings panel whose switches, seek bars and radio groups either write values
 * into Settings.instance or forward them to a MidiSurfaceListener. onCreateView seeds each switch
 * from Settings before attaching its handler, so the initial state does not trigger a callback.
 * The seek bars route through onCameraAngleChanged, which stores one angle and pushes all three,
 * with the chosen axis, to the listener. onResume and setVisibility call refresh, which re-selects
 * the stored camera perspective without re-applying it.
 */
package quabenia.midi3d.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch

import androidx.fragment.app.Fragment

import quabenia.midi3d.Camera.CameraAxis
import quabenia.midi3d.Camera.Perspective
import quabenia.midi3d.MidiSurfaceListener
import quabenia.midi3d.R
import quabenia.midi3d.Settings

/**
 * Acts as the listener for all four seek bars, so onCameraAngleChanged tells them apart by
 * comparing object references.
 */
class DisplaySettingsFragment : Fragment(), SeekBar.OnSeekBarChangeListener {
    private lateinit var pbSwitch: Switch
    lateinit var xAngleSeekBar: SeekBar
    lateinit var yAngleSeekBar: SeekBar
    lateinit var zAngleSeekBar: SeekBar
    lateinit var zoomSeekBar: SeekBar
    lateinit var backgroundSwitch: Switch
    lateinit var starsSwitch: Switch
    lateinit var beatsSwitch: Switch
    lateinit var noteNamesSwitch: Switch
    lateinit var axisRadioGroup: RadioGroup
    lateinit var cameraRadioGroup: RadioGroup
    /**
     * Changed only by the axis radio group and used only when sending angles, so it is not saved
     * to Settings.
     */
    var cameraAxis = CameraAxis.Z
    /**
     * While this is null, changes to background, stars, beats, note names and camera settings
     * reach no renderer; the pitch-bend and note-name values are still saved.
     */
    var listener: MidiSurfaceListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_display_settings, container, false)
        xAngleSeekBar = view.findViewById(R.id.xAngleSeekBar)
        yAngleSeekBar = view.findViewById(R.id.yAngleSeekBar)
        zAngleSeekBar = view.findViewById(R.id.zAngleSeekBar)
        pbSwitch = view.findViewById(R.id.pbSwitch)
        zoomSeekBar = view.findViewById(R.id.zoomSeekBar)
        backgroundSwitch = view.findViewById(R.id.backgroundSwitch)
        starsSwitch = view.findViewById(R.id.starsSwitch)
        beatsSwitch = view.findViewById(R.id.beatsSwitch)
        noteNamesSwitch = view.findViewById(R.id.noteNamesSwitch)
        // These values are set before the handlers are attached further down, so seeding them does
        // not call back into the listener.
        starsSwitch.isChecked = Settings.instance.isShowingStars
        backgroundSwitch.isChecked = Settings.instance.isShowingBlueBackground
        // The zoom bar shares this handler, but no branch in onCameraAngleChanged matches it, so
        // moving it only saves and re-sends the current angles.
        zoomSeekBar.setOnSeekBarChangeListener(this)
        xAngleSeekBar.setOnSeekBarChangeListener(this)
        yAngleSeekBar.setOnSeekBarChangeListener(this)
        zAngleSeekBar.setOnSeekBarChangeListener(this)
        axisRadioGroup = view.findViewById<RadioGroup>(R.id.axisRadioGroup)
        cameraRadioGroup = view.findViewById<RadioGroup>(R.id.cameraRadioGroup)
        // An id outside the three axis buttons leaves cameraAxis unchanged.
        axisRadioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, id: Int) {
                when (id) {
                    R.id.xAxisRadio -> cameraAxis = CameraAxis.X
                    R.id.yAxisRadio -> cameraAxis = CameraAxis.Y
                    R.id.zAxisRadio -> cameraAxis = CameraAxis.Z
                    else -> Unit
                }
            }
        })

        cameraRadioGroup.setOnCheckedChangeListener(cameraCheckedListener)
        backgroundSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                listener?.showBackground(isChecked)
            }
        })
        // The pitch-bend switch only persists its value; nothing is sent to the listener here.
        pbSwitch.isChecked = Settings.instance.isShowingPitchBends
        pbSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                Settings.instance.isShowingPitchBends = isChecked
                Settings.instance.save()
            }
        })
        noteNamesSwitch.isChecked = Settings.instance.isShowingNoteNames
        noteNamesSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                Settings.instance.isShowingNoteNames = isChecked
                Settings.instance.save()
                // Turning note names off saves the setting but sends nothing to the listener.
                if (isChecked) {
                    listener?.showNotes()
                }
            }
        })
        starsSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                listener?.showStars(isChecked)
            }
        })
        beatsSwitch.isChecked = Settings.instance.isBeatLinesEnabled
        beatsSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                listener?.showBeats(isChecked)
            }
        })
        return view
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * Uses cameraRadioGroup, so it must not run before onCreateView has assigned it.
     */
    fun refresh() {
        updateCameraRadioGroup()
    }

    private fun updateCameraRadioGroup() {
        // Detach the listener so selecting the stored perspective doesn't re-apply it
        cameraRadioGroup.setOnCheckedChangeListener(null)
        val perspective = Settings.instance.cameraPerspective
        // The when lists every Perspective constant and has no else branch, so adding a constant
        // will not compile until a button is mapped here.
        val checkedId = when (perspective) {
            Perspective.TOP_DOWN -> R.id.topDownRadioButton
            Perspective.TOP_DOWN_ANGLE_LEFT -> R.id.topDownAngleRadioButton
            Perspective.TOP_DOWN_ANGLE_RIGHT -> R.id.topDownAngleRightRadioButton
            Perspective.SIDE_RIGHT -> R.id.fromSideRightRadioButton
            Perspective.SIDE_LEFT -> R.id.fromSideLeftRadioButton
            Perspective.BEHIND -> R.id.behindRadioButton
        }
        cameraRadioGroup.check(checkedId)
        cameraRadioGroup.setOnCheckedChangeListener(cameraCheckedListener)
    }

    /**
     * The view may be null before creation or after destruction, but refresh still needs the radio
     * groups to be initialised.
     */
    fun setVisibility(visibility: Int) {
        view?.visibility = visibility
        refresh()
    }

    /**
     * Kept as a single instance so updateCameraRadioGroup can detach it and attach the same object
     * again; it forwards the perspective and leaves saving to the listener.
     */
    private val cameraCheckedListener = object : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            when (checkedId) {
                R.id.topDownRadioButton ->
                    listener?.setCameraPerspective(Perspective.TOP_DOWN)
                R.id.topDownAngleRadioButton ->
                    listener?.setCameraPerspective(Perspective.TOP_DOWN_ANGLE_LEFT)
                R.id.topDownAngleRightRadioButton ->
                    listener?.setCameraPerspective(Perspective.TOP_DOWN_ANGLE_RIGHT)
                R.id.behindRadioButton ->
                    listener?.setCameraPerspective(Perspective.BEHIND)
                R.id.fromSideLeftRadioButton ->
                    listener?.setCameraPerspective(Perspective.SIDE_LEFT)
                R.id.fromSideRightRadioButton ->
                    listener?.setCameraPerspective(Perspective.SIDE_RIGHT)
            }
        }
    }

    /**
     * Takes the angle from the bar that fired and sends all three stored angles, so the other two
     * keep their last saved values.
     */
    fun onCameraAngleChanged(seekBar: SeekBar?) {
        // Maps progress to a signed angle: progress 90 gives -90, 180 gives 0 and 270 gives 90.
        // All three values read the same bar, and only the one matching that bar is stored.
        val xa: Float = (seekBar?.progress ?:0 ) - 180f
        val ya: Float = (seekBar?.progress ?:0 ) - 180f
        val za: Float = (seekBar?.progress ?:0 ) - 180f
        when (seekBar) {
            xAngleSeekBar -> Settings.instance.xAngle = xa
            yAngleSeekBar -> Settings.instance.yAngle =ya
            zAngleSeekBar -> Settings.instance.zAngle =za
            else -> Unit
        }

        // Saves on every call, and this method runs on every progress step as well as on release.
        Settings.instance.save()
        listener?.setCameraAngle(
            Settings.instance.xAngle,
            Settings.instance.yAngle,
            Settings.instance.zAngle,
            cameraAxis
        )
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    /**
     * Repeats the final value after a drag, so the last position is stored even though
     * onProgressChanged already handled it.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        onCameraAngleChanged(seekBar)
    }

    /**
     * Fires for changes made in code as well as by the user, because fromUser is not checked.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        onCameraAngleChanged(seekBar)
    }
}
