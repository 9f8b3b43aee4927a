/*
 * Draws a scrolling 3D piano-roll of the sequence held by Player.instance, with note cubes from a
 * NoteCubePool, translucent pitch-bend overlay cubes, grid and border lines, beat lines, note-name
 * squares, stars, a background plane and rotating markers at the playhead. onSurfaceCreated
 * compiles the shaders and builds the static lines, then after 500 ms on the handler's thread
 * creates the spare cubes and calls start(true), which sets isRunning and starts a 100 ms polling
 * loop that refills the pool around the playback position. Live MIDI arrives through
 * onMidiEventReceived: a note-on adds a growing cube to activeCubes, a note-off ends it, and a
 * pitch bend resizes overlays. onDrawFrame derives a scroll offset from the sequence position and
 * builds a fresh model-view-projection matrix for each object. The handler's thread and the GL
 * thread share activeCubes, pbCubes and noteCubePool, so those are touched inside synchronized
 * blocks on the same objects.
 */
package quabenia.midi3d

import android.content.Context
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Handler
import android.util.Log

import quabenia.midi3d.midi.MIDIEvent
import quabenia.midi3d.shapes.BackgroundPlane
import quabenia.midi3d.shapes.BeatLines
import quabenia.midi3d.shapes.Cube
import quabenia.midi3d.shapes.CubeShader
import quabenia.midi3d.shapes.Line
import quabenia.midi3d.shapes.NoteCubePool
import quabenia.midi3d.shapes.NoteSquares
import quabenia.midi3d.shapes.Square
import quabenia.midi3d.shapes.SquareShader
import quabenia.midi3d.shapes.StarBackground
import quabenia.midi3d.shapes.myColor

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class MidiGLRenderer(private var context: Context) : GLSurfaceView.Renderer {

    companion object {
        private const val TAG: String = "Renderer"

        /**
         * Near and far clip distances handed to perspectiveM in onSurfaceChanged; geometry outside
         * 1 to 40 units from the eye is clipped.
         */
        private var Z_NEAR = 1.0f
        private var Z_FAR = 40.0f
    }

    private val logTag = MidiGLRenderer::class.java.name

    /**
     * Handler() binds to the looper of the thread that constructs the renderer, so the delayed
     * setup and the computeNoteOns loop run there rather than on the GL thread.
     */
    private val handler = Handler()
    /**
     * Gates both onDrawFrame and the computeNoteOns loop; start() is the only method here that
     * changes it.
     */
    var isRunning = false
    private var lastUpdateTime = 0.0

    private val VIRTUAL_WINDOW = 30000L
    /**
     * Lead-in in timestamp units: below this position the scene stays still and the playhead
     * markers move right, and from this position on the scene scrolls while the markers hold at
     * the x of this timestamp.
     */
    private val POSITION_OFFSET = 2500L

    /**
     * Cubes for notes sounding live; drawNoteCubes stretches their width to the current position
     * each frame until a matching note-off removes them.
     */
    private val activeCubes: ArrayList<Cube> = ArrayList()
    /**
     * Fixed set of overlay cubes for pitch bends, filled to 20 by createPBCubes() and reused
     * through getNoteFromPool.
     */
    private val pbCubes: MutableList<Cube> = ArrayList()
    private val lines: MutableList<Line> = ArrayList()
    private val channelLines: MutableList<Line> = ArrayList()
    private val beatLines = BeatLines()
    /**
     * Up to 50 playhead markers, one per sounding note on an enabled channel; notes beyond the
     * 50th get no marker.
     */
    private val positionShapes: MutableList<Cube> = ArrayList()

    /**
     * mRotationMatrix is the per-object model transform and mMVPMatrix its combined result; both
     * are overwritten before each object is drawn, so neither keeps a value between draws.
     */
    private val mMVPMatrix = FloatArray(16)
    private val mProjectionMatrix = FloatArray(16)
    private val mViewMatrix = FloatArray(16)
    private val mRotationMatrix = FloatArray(16)
    // Holds view times model: the result of multiplyMM may not share an array with its operands.
    private val mTempMatrix = FloatArray(16)

    /**
     * Bend per MIDI channel, scaled so centre is 0 and the range is -1 up to just under 1; 0 means
     * no overlay is wanted.
     */
    private val pitchBendValues = FloatArray(16)

    private val noteSquares = NoteSquares()

    private val starBackground = StarBackground()
    private val backgroundPlane = BackgroundPlane()
    val camera = Camera()

    /**
     * Depth of the three border lines reshaped in onDrawFrame.
     */
    private val lineZ = -0.21f
    /**
     * Top edge of the note area: Y of note 127 plus two note heights, the same expression used for
     * the tops of the channel lines and the background plane.
     */
    private val maxY = MIDIToScreen.noteDataToY(0x7Fu.toByte()) + (MIDIToScreen.NOTE_HEIGHT * 2)

    private val noteCubePool = NoteCubePool()

    private var mWidth = 0
    private var mHeight = 0

    var translateX: Float = 0f
    var translateY: Float = 0f
    var translateZ: Float = 0f

    /**
     * onDrawFrame reshapes these each frame, so they must exist before drawing starts;
     * onSurfaceCreated creates them before its delayed start(true).
     */
    private lateinit var bottomBorderLine: Line
    private lateinit var topBorderLine: Line
    private lateinit var endBorderLine: Line

    /**
     * Count of note-ons that createCubes bound to a cube; clear() resets it.
     */
    private var noteIdx = 0
    /**
     * Position seen by the previous updatePool; a position lower than this one tells updatePool
     * that playback moved backward.
     */
    private var prevTimestamp: Long = 0

    /**
     * The size check makes a second surface creation reuse the 50 translucent markers instead of
     * adding another 50.
     */
    private fun createPositionCubes() {
        if (positionShapes.size == 0) {
            for (i in 0 until 50) {
                val cube = Cube()
                cube.setSizes(0.05f, 0.3f, 0.3f)
                cube.isBlending = true
                cube.frontFaceColor = myColor.RGBAToFloatArray(0.7f, 0.7f, 0.7f, 0.8f)
                cube.backFaceColor = myColor.RGBAToFloatArray(0.7f, 0.7f, 0.7f, 0.8f)
                cube.leftFaceColor = myColor.RGBAToFloatArray(0.5f, 0.5f, 0.5f, 0.8f)
                cube.rightFaceColor = myColor.RGBAToFloatArray(0.5f, 0.5f, 0.5f, 0.8f)
                cube.topFaceColor = myColor.RGBAToFloatArray(0.5f, 0.5f, 0.5f, 0.8f)
                cube.bottomFaceColor = myColor.RGBAToFloatArray(0.5f, 0.5f, 0.5f, 0.8f)
                positionShapes.add(cube)
            }
        }
    }

    /**
     * Adds 20 default cubes only when the list is empty; clear() empties it and then calls this to
     * refill.
     */
    private fun createPBCubes() {
        if (pbCubes.size == 0) {
            for (i in 0 until 20) {
                val cube = Cube()
                pbCubes.add(cube)
            }
        }
    }

    /**
     * Fills the pool from the start of the sequence, one cube per note-on; once getNewCube returns
     * null, the loop still walks the remaining events but assigns nothing.
     */
    private fun createCubes() {
        val size = Player.instance.sequence.events.size
        for (i in 0 until size) {
            val event = Player.instance.sequence.events[i]
            // note on
            if (event.statusCode == 0x90.toByte()) {
                val newCube = noteCubePool.getNewCube()
                if (newCube != null && createObjectsForEvent(newCube, event)) {
                    noteIdx += 1
                } else if (newCube != null) {
                    // The cube goes back, so that no gap without an event splits the pool's window.
                    noteCubePool.count--
                }
            }
        }
    }

    /**
     * Camera bounds are taken from the new sequence first, the old cubes are dropped, and only
     * then is the pool refilled and seeked to position 0.
     */
    fun loadSequence() {
        updateCameraPosition()
        clear()
        createCubes()
        beatLines.tempoChanges = Player.instance.sequence.tempoChanges.toTypedArray()
        noteCubePool.seekToPosition(0)
    }

    /**
     * Runs on the GL thread for every new GL context, so shaders are compiled first and all
     * GL-backed lines are built again here.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        CubeShader.instance.compile()
        SquareShader.instance.compile()

        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)

        // A new GL context builds the lines again.
        channelLines.clear()
        lines.clear()
        // One vertical line per channel 0 to 15, at that channel's Z, running from maxY down to
        // the Y of note 0.
        for (i in 0x0..0xF) {
            val channelsLine = Line()
            channelsLine.SetVerts(
                0.0f, MIDIToScreen.noteDataToY(0x7Fu.toByte()) + (MIDIToScreen.NOTE_HEIGHT * 2),
                MIDIToScreen.channelToZ(i.toByte()),
                0.0f, MIDIToScreen.noteDataToY(0x00u.toByte()),
                MIDIToScreen.channelToZ(i.toByte())
            )
            channelsLine.SetColor(1f, 1f, 1f, 0.8f)
            channelLines.add(channelsLine)
        }

        // The base line joins channel 0 to channel 15 along the top edge; the note line does the
        // same along the bottom, and the time line stands at the song's end at z -0.2.
        val baseLine = Line()
        baseLine.SetVerts(
            0.0f, MIDIToScreen.noteDataToY(0x7Fu.toByte()) + (MIDIToScreen.NOTE_HEIGHT * 2),
            MIDIToScreen.channelToZ((0x0u).toByte()),
            0.0f, MIDIToScreen.noteDataToY(0x7Fu.toByte()) + (MIDIToScreen.NOTE_HEIGHT * 2),
            MIDIToScreen.channelToZ(0xfu.toByte())
        )
        baseLine.SetColor(1f, 1f, 1f, 0.5f)
        lines.add(baseLine)

        val noteLine = Line()
        noteLine.SetVerts(
            0.0f, MIDIToScreen.noteDataToY(0x0u.toByte()),
            MIDIToScreen.channelToZ((0x0u).toByte()),
            0.0f, MIDIToScreen.noteDataToY(0x0u.toByte()),
            MIDIToScreen.channelToZ(0xFu.toByte())
        )
        noteLine.SetColor(1f, 1f, 1f, 0.5f)
        lines.add(noteLine)

        val timeLine = Line()
        val songEndTimestamp = MIDIToScreen.timestampToX(Player.instance.sequence.length)
        timeLine.SetVerts(
            songEndTimestamp, MIDIToScreen.noteDataToY(0x7Fu.toByte()) + (MIDIToScreen.NOTE_HEIGHT * 2),
            -0.2f,
            songEndTimestamp, MIDIToScreen.noteDataToY(0x0u.toByte()),
            -0.2f
        )
        timeLine.SetColor(1f, 1f, 1f, 0.5f)
        lines.add(timeLine)

        // Only colours are set here; their vertices depend on the sequence length and are set each
        // frame in onDrawFrame.
        bottomBorderLine = Line()
        topBorderLine = Line()
        endBorderLine = Line()
        bottomBorderLine.SetColor(1f, 1f, 1f, 0.5f)
        topBorderLine.SetColor(1f, 1f, 1f, 0.5f)
        endBorderLine.SetColor(1f, 1f, 1f, 0.5f)
        lines.add(bottomBorderLine)
        lines.add(topBorderLine)
        lines.add(endBorderLine)

        beatLines.generate(
            MIDIToScreen.noteDataToY(0x00u.toByte()),
            MIDIToScreen.noteDataToY(0x7Fu.toByte()) + (MIDIToScreen.NOTE_HEIGHT * 2)
        )

        // The tick posted by computeNoteOns fires 100 ms later and ends at once unless isRunning
        // is true; on a new renderer the delayed start(true) below is what starts the loop.
        camera.start()
        computeNoteOns()

        // Spacing of note-name squares along x: the x-distance of 10001 timestamp units.
        noteSquares.interval = MIDIToScreen.timestampToX(10001)
        noteSquares.generateNoteSquares()

        starBackground.generate()

        // setPerspectiveType clears the pan and sets the pool's window, and updateCameraPosition
        // then sets the camera's bounds from the sequence.
        setPerspectiveType(Settings.instance.cameraPerspective)
        updateCameraPosition()

        // Runs 500 ms later on the handler's thread; it creates the marker and overlay cubes,
        // sizes the background plane to the note range and 60000 timestamp units, and turns
        // drawing on.
        handler.postDelayed({
            createPositionCubes()
            createPBCubes()
            backgroundPlane.generate(
                MIDIToScreen.noteDataToY(0x00u.toByte()),
                MIDIToScreen.noteDataToY(0x7Fu.toByte()) + (MIDIToScreen.NOTE_HEIGHT * 2),
                MIDIToScreen.timestampToX(60000)
            )
            start(true)
        }, 500)
    }

    /**
     * Walks every cube in the pool, hidden ones included, so disabling and then enabling a channel
     * shows the same cubes again.
     */
    fun enableChannel(channel: Int, isEnabling: Boolean) {
        // Every assigned cube, hidden ones too, so that enabling the channel shows its cubes again.
        noteCubePool.noteCubes.forEach {
            if (it.midiEvent?.channel?.toInt() == channel) {
                it.isVisible = isEnabling
            }
        }
    }

    /**
     * Acts only when the state changes, so a repeated start(true) does not start a second polling
     * loop.
     */
    fun start(isStarting: Boolean) {
        if (isRunning != isStarting) {
            isRunning = isStarting
            if (isStarting) {
                computeNoteOns()
            }
        }
    }

    /**
     * Reposts itself every 100 ms while isRunning holds when the tick fires; once isRunning is
     * false the next tick ends the chain. Each tick calls notesAtPosition on the sequence and,
     * while playing, extends the pool around the position.
     */
    private fun computeNoteOns() {
        handler.postDelayed({
            if (isRunning) {
                Player.instance.sequence.notesAtPosition()
                if (Player.instance.isPlaying()) {
                    updatePool()
                }
                computeNoteOns()
            }
        }, 100)
    }

    override fun onDrawFrame(glUnused: GL10) {
        if (!isRunning) {
            return
        }

        // Update border lines
        val xOffset = MIDIToScreen.timestampToX(0)
        val yOffset = MIDIToScreen.noteDataToY(0x00u.toByte())
        val zOffset = lineZ

        // The bottom and top borders run from timestamp 0 to 1000 past the sequence length, and
        // the end border joins them at that far x.
        bottomBorderLine.SetVerts(
            xOffset, yOffset,
            zOffset,
            MIDIToScreen.timestampToX(Player.instance.sequence.length + 1000),
            MIDIToScreen.noteDataToY(0x00u.toByte()),
            zOffset
        )
        topBorderLine.SetVerts(
            MIDIToScreen.timestampToX(0), maxY,
            zOffset,
            MIDIToScreen.timestampToX(Player.instance.sequence.length + 1000),
            maxY,
            zOffset
        )
        endBorderLine.SetVerts(
            MIDIToScreen.timestampToX(Player.instance.sequence.length + 1000),
            MIDIToScreen.noteDataToY(0x00u.toByte()),
            zOffset,
            MIDIToScreen.timestampToX(Player.instance.sequence.length + 1000),
            maxY,
            zOffset
        )

        // Update x position for scroll
        val scrollX = (
                if(Player.instance.sequence.position < POSITION_OFFSET) {
                    2.0f
                } else {
                    -MIDIToScreen.timestampToX(Player.instance.sequence.position - POSITION_OFFSET) + 2.0f
                }
        )
        // Example: at position 1000, scrollX is 2.0 and the markers sit at timestampToX(1000) + 2;
        // at position 10000, scrollX is 2 minus timestampToX(7500) and the markers stay at
        // timestampToX(2500) + 2.
        val animatorX =  MIDIToScreen.timestampToX(if (Player.instance.sequence.position < POSITION_OFFSET) Player.instance.sequence.position else POSITION_OFFSET) + 2.0f

        // Depth testing is enabled each frame before any shape is drawn.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)

        camera.lookAt(mViewMatrix)

        // The base model matrix is the user's pan plus the scroll; lines, channel lines and beat
        // lines are all drawn with the MVP built from it.
        Matrix.setIdentityM(mRotationMatrix, 0)
        Matrix.translateM(mRotationMatrix, 0, translateX + scrollX, translateY, translateZ)
        Matrix.multiplyMM(mTempMatrix, 0, mViewMatrix, 0, mRotationMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mTempMatrix, 0)


        // go through remaining lines
        if(camera.perspectiveType != Camera.Perspective.BEHIND) {
            // Channel lines are left out in the BEHIND perspective.
            for (i in 0 until channelLines.size) {
                channelLines[i].draw(mMVPMatrix)
            }
        }

        for (i in 0 until lines.size) {
            lines[i].draw(mMVPMatrix)
        }
        // draw measure lines
        if (Settings.instance.isBeatLinesEnabled) {
            beatLines.draw(Player.instance.sequence.position, mMVPMatrix)
        }

        if (Settings.instance.isShowingStars) {
            starBackground.draw(
                scrollX,
                mProjectionMatrix, mViewMatrix, mRotationMatrix, mMVPMatrix
            )
        }

        // go through remaining pitchbend cubes
        if (Settings.instance.isShowingPitchBends) {
            // Locked because createPBCubes and removePBCube change these cubes from the thread
            // that delivers MIDI events.
            synchronized(pbCubes) {
                drawPBCubes(scrollX)
            }
        }
        // go through remaining note cubes
        synchronized(noteCubePool) {
            drawNoteCubes(scrollX)
        }

        if (Settings.instance.isShowingBlueBackground) {
            // It receives the same pan and scroll offsets as the rest of the scene, so the plane
            // moves with it.
            backgroundPlane.drawBackgroundPlanes(
                mMVPMatrix, mRotationMatrix, mViewMatrix, mProjectionMatrix,
                translateX + scrollX, translateY, translateZ
            )
        }

        // Locked while reading noteOns. Each sounding note on an enabled channel takes the next
        // marker, placed at animatorX, the note's Y and the channel's Z, and spun about the X axis
        // by an angle that grows by 10 degrees per frame.
        synchronized(Player.instance.sequence) {
            val noteOns = Player.instance.sequence.noteOns
            var count = 0
            for (i in 0 until noteOns.size) {
                if (count < positionShapes.size) {
                    if (Player.instance.channelsEnabled[noteOns[i].channel.toInt()]) {
                        val y = MIDIToScreen.noteDataToY(noteOns[i].data1)
                        val z = MIDIToScreen.channelToZ(noteOns[i].channel)

                        Matrix.setIdentityM(mRotationMatrix, 0)
                        Matrix.translateM(
                            mRotationMatrix,
                            0,
                            animatorX,
                            translateY + y,
                            translateZ + z
                        )
                        Matrix.rotateM(
                            mRotationMatrix,
                            0,
                            positionShapes[count].angle.toFloat(),
                            1.0f,
                            0.0f,
                            0.0f
                        )
                        Matrix.multiplyMM(mTempMatrix, 0, mViewMatrix, 0, mRotationMatrix, 0)
                        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mTempMatrix, 0)
                        if (Settings.instance.isShowingVelocity) {
                            // Example: velocity 127 gives NOTE_HEIGHT/2 + NOTE_HEIGHT = 1.5
                            // NOTE_HEIGHT, and velocity 0 gives NOTE_HEIGHT/2.
                            val noteHeight = (MIDIToScreen.NOTE_HEIGHT / 2) + (noteOns[i].data2 / 127.0f * MIDIToScreen.NOTE_HEIGHT)
                            positionShapes[count].changeHeightDepth(noteHeight)
                        }
                        else {
                            positionShapes[count].changeHeightDepth(MIDIToScreen.NOTE_HEIGHT * 2.5f)
                        }
                        positionShapes[count].angle += 10
                        positionShapes[count].draw(mMVPMatrix)
                        count += 1
                    }
                }
            }
        }

        if (Settings.instance.isShowingNoteNames) {
            drawSquares(scrollX, noteSquares.noteSquares)
        }

        // Called after all drawing, so a change it makes to the camera shows from the next frame's
        // lookAt.
        camera.update()

        if (Settings.instance.isShowingBlueBackground) {
            // Division of whole numbers: positions below 100000 give 0, positions from 100000 to
            // 159999 give 1, and so on.
            val backgroundAlpha = (Player.instance.sequence.position - 40000) / 60000
            backgroundPlane.updateBackground(backgroundAlpha)
        }
        lastUpdateTime = System.currentTimeMillis() / 1000.0
    }

    /**
     * After a jump in position, drops the name squares and live cubes, reseats the pool's window
     * at the current position and then fills it.
     */
    fun refresh() {
        noteSquares.reset()
        activeCubes.clear()
        noteCubePool.seekToPosition(Player.instance.sequence.position)
        updatePool()
    }

    /**
     * Near the end of the window, continues forward from the event of the pool's last cube:
     * lastIndexOf finds its index, and nextNoteOn supplies each following note-on for the next
     * free cube. Near the start, after the position has moved backward, it works the same way back
     * from the first cube using prevNoteOn.
     */
    private fun updatePool() {
        if (noteCubePool.isCloseToEnd()) {
            val midiEvent = noteCubePool.noteCubes[noteCubePool.noteCubes.size - 1].midiEvent
            if (midiEvent != null) {
                val lastIndex = Player.instance.sequence.events.lastIndexOf(midiEvent)
                if (lastIndex >= 0) {
                    var idx = lastIndex
                    var cube: Cube? = noteCubePool.getNextCube()
                    while (cube != null) {
                        // The loop ends when the pool has no next cube or the sequence has no
                        // further note-on.
                        val event = Player.instance.sequence.nextNoteOn(idx)
                        if(event == null)
                            break;
                        idx = event.idx
                        createObjectsForEvent(
                            cube,
                            event
                        )
                        noteCubePool.onNextCube()
                        cube = noteCubePool.getNextCube()
                    }
                }
            }
        } else if (prevTimestamp > Player.instance.sequence.position && noteCubePool.isCloseToStart()) {
            val midiEvent = noteCubePool.noteCubes[0].midiEvent
            if (midiEvent != null) {
                val lastIndex = Player.instance.sequence.events.lastIndexOf(midiEvent)
                if (lastIndex >= 0) {
                    var idx = lastIndex
                    var cube: Cube? = noteCubePool.getPreviousCube()
                    while (cube != null) {
                        val event = Player.instance.sequence.prevNoteOn(idx)
                        if(event == null)
                            break;
                        idx = event.idx
                        createObjectsForEvent(
                            cube, event
                        )
                        noteCubePool.onPreviousCube()
                        cube = noteCubePool.getPreviousCube()
                    }
                }
            }
        }
        // Updated on every call, whichever branch ran, so the next call can tell the direction.
        prevTimestamp = Player.instance.sequence.position
    }

    /**
     * Live cubes have their width recomputed from their note-on time to the current position, so a
     * held note grows each frame; x follows the same start-plus-width rule as
     * createObjectsForEvent, and the pitch-bend overlay is stretched along with it.
     */
    private fun drawNoteCubes(scrollOffsetX: Float) {
        noteCubePool.startUpdating()
        noteCubePool.forEach {
            if (it.midiEvent != null) {
                if (Player.instance.channelsEnabled[it.midiEvent!!.channel.toInt()]) {
                    try {
                        if (synchronized(activeCubes) { activeCubes.contains(it) }) {
                            val x = MIDIToScreen.timestampToX(it.midiEvent!!.timestamp)
                            var width = MIDIToScreen.timestampToX(Player.instance.sequence.position) - x

                            it.changeWidth(width)
                            it.x = x + it.getWidth()
                            if (it.pbCube != null) {
                                it.pbCube?.changeWidth(width)
                                it.pbCube?.x = it.x
                            }
                        }
                        // The overlay is dropped once its channel's bend is back to 0 and no
                        // animation is running on it.
                        if (it.pbCube != null && it.pbCube!!.midiEvent!!.channel.let { c -> pitchBendValues[c.toInt()] } == 0f && !it.pbCube!!.isAnimating) {
                            removePBCube(it, it.pbCube!!)
                        }
                        if (Settings.instance.isShowingNoteNames && it.midiEvent != null) {
                            // Name squares are made only for notes that start less than 5000
                            // timestamp units past the position.
                            if (it.midiEvent!!.timestamp < Player.instance.sequence.position + 5000) {
                                noteSquares.noteSquareFor(it)
                            }
                        }

                        // Cubes with width 0.01 or less are skipped, so a note that has just
                        // started adds no vertices.
                        if (it.getWidth() > 0.01f) {
                            noteCubePool.updateVertices(
                                translateX + scrollOffsetX,
                                translateY,
                                translateZ,
                                it
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.d(logTag, "failed to draw cube")
                    }
                }
            }
        }
        // The pool's vertices already include the pan and scroll offsets, so the model matrix is
        // the identity.
        Matrix.setIdentityM(mRotationMatrix, 0)
        // Combine the rotation matrix with the projection and camera view
        Matrix.multiplyMM(mTempMatrix, 0, mViewMatrix, 0, mRotationMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mTempMatrix, 0)
        noteCubePool.draw(mMVPMatrix)
    }

    /**
     * Hides the overlay and unlinks it from its note; the cube stays in pbCubes, where
     * getNoteFromPool can pick it up again because it is invisible.
     */
    private fun removePBCube(parent: Cube, cube: Cube) {
        synchronized(pbCubes) {
            cube.setVisibility(false)
            parent.pbCube = null
        }
    }

    /**
     * Only squares that are visible and whose y the camera reports in range are drawn, each
     * translated by pan and scroll.
     */
    private fun drawSquares(scrollOffsetX: Float, squares: List<Square>) {
        for (i in 0 until squares.size) {
            if (squares[i].isVisible && camera.inRange(squares[i].y)) {
                Matrix.setIdentityM(mRotationMatrix, 0)
                Matrix.translateM(
                    mRotationMatrix,
                    0,
                    translateX + (squares[i].x + scrollOffsetX),
                    translateY + squares[i].y,
                    translateZ + squares[i].z
                )
                // Combine the rotation matrix with the projection and camera view
                Matrix.multiplyMM(mTempMatrix, 0, mViewMatrix, 0, mRotationMatrix, 0)
                Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mTempMatrix, 0)
                squares[i].draw(mMVPMatrix)
            }
        }
    }

    override fun onSurfaceChanged(glUnused: GL10, width: Int, height: Int) {
        mWidth = width
        mHeight = height
        // Adjust the viewport based on geometry changes,
        // such as screen rotation
        GLES30.glViewport(0, 0, width, height)

        // Example: a 1080 by 1920 portrait surface gives a ratio of 0.5625 for the 45-degree
        // vertical field of view.
        val ratio = width.toFloat() / height.toFloat()

        // this projection matrix is applied to object coordinates
        // in the onDrawFrame() method
        Matrix.perspectiveM(
            mProjectionMatrix, 0,
            45.0f, ratio, Z_NEAR, Z_FAR
        )
    }

    /**
     * Returns the first invisible cube. When every cube is visible it takes cube 0 and clears the
     * old parent's link to it, so that note no longer points at the reused overlay.
     */
    private fun getNoteFromPool(cubePool: MutableList<Cube>): Cube {
        for (i in 0 until cubePool.size) {
            if (!cubePool[i].isVisible) {
                return cubePool[i]
            }
        }
        cubePool[0].parentCube?.pbCube = null
        return cubePool[0]
    }

    data class Point3d(val x: Float, val y: Float, val z: Float)

    /**
     * Only note-ons are handled: the cube is bound to the event, placed at the pitch's Y and the
     * channel's Z, and given the channel colour at full opacity.
     */
    private fun configureCubeForEvent(cube: Cube, event: MIDIEvent) {
        // note on
        if (event.statusCode == 0x90.toByte()) {
            cube.midiEvent = event
            cube.y = MIDIToScreen.noteDataToY(event.data1)
            cube.z = MIDIToScreen.channelToZ(event.channel)
            cube.setShadedColors(Settings.instance.channelColors[event.channel.toInt()])
            cube.setAlpha(1.0f);
        }
    }

    /**
     * Returns false for anything but a note-on and for a note-on without a note-off, and
     * createCubes then gives the cube back. Otherwise width is timestampToX(off) minus
     * timestampToX(on), and x is start plus width.
     */
    private fun createObjectsForEvent(cube: Cube, event: MIDIEvent): Boolean {
        // note on
        if (event.statusCode == 0x90.toByte()) {
            if (event.noteOff == null) {
                return false
            }

            synchronized(noteCubePool) {
                cube.setVisibility(true)

                configureCubeForEvent(cube, event)

                // position of the cube in the note renderer
                val x = MIDIToScreen.timestampToX(event.timestamp)

                // set the width of the note cube
                if (event.noteOff == null) {
                    cube.setWidth(0.1f)
                } else {
                    cube.setWidth(MIDIToScreen.timestampToX(event.noteOff!!.timestamp) - x)
                }

                cube.x = x + cube.getWidth()
            }
        } else {
            return false
        }
        return true
    }

    /**
     * Every overlay bound to an event on an enabled channel is moved to its x, y and z plus pan
     * and scroll, and drawn only if wider than 0.01.
     */
    private fun drawPBCubes(scrollOffsetX: Float) {
        synchronized(pbCubes) {
            for (i in 0 until pbCubes.size) {
                if (pbCubes[i].midiEvent != null) {
                    if (Player.instance.channelsEnabled[pbCubes[i].midiEvent!!.channel.toInt()]) {
                        Matrix.setIdentityM(mRotationMatrix, 0)
                        Matrix.translateM(
                            mRotationMatrix,
                            0,
                            (translateX + (pbCubes[i].x + scrollOffsetX)),
                            (translateY + pbCubes[i].y),
                            (translateZ + pbCubes[i].z)
                        )
                        Matrix.multiplyMM(mTempMatrix, 0, mViewMatrix, 0, mRotationMatrix, 0)
                        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mTempMatrix, 0)
                        if (pbCubes[i].getWidth() > 0.01f) {
                            pbCubes[i].draw(mMVPMatrix)
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing while the channel's bend is 0. Otherwise it first animates the depth of this
     * channel's existing overlays whose note is still playing to twice NOTE_HEIGHT times the bend,
     * then gives an overlay to each live or playing cube on the channel that has none. Any
     * exception ends the pass and is printed.
     */
    private fun createPBCubes(channel: Int, isAnimating: Boolean) {
        try {
            val pitchBendValue = pitchBendValues[channel]
            if (pitchBendValue != 0f) {
                synchronized(pbCubes) {
                    for (i in 0 until pbCubes.size) {
                        if (pbCubes[i].midiEvent != null && pbCubes[i].midiEvent!!.channel.toInt() == channel) {
                            if (Player.instance.isPlayingNote(pbCubes[i].parentCube!!.midiEvent!!)) {
                                pbCubes[i].changeDepthTo(MIDIToScreen.NOTE_HEIGHT * pitchBendValue * 2f)
                            }
                        }
                    }
                }
                noteCubePool.forEach {
                    if (
                        activeCubes.contains(it) ||
                        Player.instance.isPlayingNote(it.midiEvent!!)
                    ) {
                        if (it.midiEvent != null && it.midiEvent!!.channel == channel.toByte() && it.pbCube == null) {
                            val pbCube = getNoteFromPool(pbCubes)
                            pbCube.isBottomFaceEnabled = false
                            pbCube.isBackFaceEnabled = true
                            pbCube.isTopFaceEnabled = true

                            pbCube.setVisibility(true)
                            pbCube.isBlending = true
                            pbCube.midiEvent = it.midiEvent!!
                            pbCube.x = it.x
                            pbCube.z = it.z
                            pbCube.y = it.y
                            // When animating, the overlay starts at the note's size and grows
                            // toward the bent depth. Otherwise it is sized at once and its y moves
                            // by half that depth; for example, a bend of 0.5 raises y by 0.5
                            // NOTE_HEIGHT with a depth of one NOTE_HEIGHT.
                            if (isAnimating) {
                                pbCube.setSizes(it.getWidth(), it.depth, it.height)
                                pbCube.changeDepthTo(pitchBendValue * MIDIToScreen.NOTE_HEIGHT * 2f)
                            } else {
                                pbCube.y += pitchBendValue * MIDIToScreen.NOTE_HEIGHT
                                pbCube.setSizes(it.getWidth(), pitchBendValue * MIDIToScreen.NOTE_HEIGHT * 2f, it.height)
                                if (pitchBendValue == 0f) {
                                    removePBCube(it, pbCube)
                                }
                            }
                            pbCube.setShadedColors(Settings.instance.channelColors[channel])
                            pbCube.setAlpha(0.3f)

                            it.pbCube = pbCube
                            pbCube.parentCube = it
                        }
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The camera's Z offset is placed two channels beyond the highest channel used, and its Y
     * bounds span the sequence's lowest to highest note.
     */
    fun updateCameraPosition() {
        camera.zOffset = MIDIToScreen.channelToZ((Player.instance.sequence.maxChannel + 2).toByte())
        camera.yMin = MIDIToScreen.noteDataToY(Player.instance.sequence.minNote)
        camera.yMax = MIDIToScreen.noteDataToY(Player.instance.sequence.maxNote)
        camera.perspectiveType = camera.perspectiveType
    }

    /**
     * Handles live events. A note-on on a disabled channel is ignored; otherwise it gets a fresh
     * cube whose width runs from its start to the current position and which joins activeCubes
     * with an overlay for the channel's current bend. A note-off removes only the first active
     * cube it matches, together with its overlay.
     */
    fun onMidiEventReceived(event: MIDIEvent) {
        // note on
        if (event.statusCode == 0x90.toByte()) {
            if (!Player.instance.channelsEnabled[event.channel.toInt()]) {
                return
            }
            updateCameraPosition()
            val visibleCube = noteCubePool.getNewCubeInstance()

            configureCubeForEvent(visibleCube, event)

            val x = MIDIToScreen.timestampToX(event.timestamp)
            visibleCube.setWidth(MIDIToScreen.timestampToX(Player.instance.sequence.position) - x)
            visibleCube.x = x + visibleCube.getWidth()
            visibleCube.setVisibility(true)
            val channel = event.channel.toInt()
            synchronized(activeCubes) {
                activeCubes.add(visibleCube)
                createPBCubes(channel, false)
            }
        // note off
        } else if (event.statusCode == 0x80.toByte()) {
            synchronized(activeCubes) {
                var i = 0
                while (i < activeCubes.size) {
                    if (event.matches(activeCubes[i].midiEvent!!)) {
                        if (activeCubes[i].pbCube != null) {
                            removePBCube(activeCubes[i], activeCubes[i].pbCube!!)
                        }
                        activeCubes.remove(activeCubes[i])
                        break
                    }
                    i++
                }
            }
        // pitch bend
        } else if (event.statusCode == 0xE0.toByte()) {
            showPitchBendEvent(event)
        }
    }

    /**
     * The pitch-bend value is centred at 8192. Example: 0 maps to -1, 8192 to 0, 12288 to 0.5 and
     * 16383 to about 0.9999.
     */
    fun showPitchBendEvent(event: MIDIEvent) {
        if (Settings.instance.isShowingPitchBends) {
            val channel = event.channel
            pitchBendValues[channel.toInt()] = (event.getPitchBendValue() - 8192).toFloat() / 8192f
            createPBCubes(channel.toInt(), true)
        }
    }

    /**
     * Distances are halved. X pans only while paused, Y must stay strictly between -12 and 12, and
     * Z must stay in (-4, 0]; a move that would leave its range is dropped entirely. For example,
     * translateY 11 plus 4/2 would give 13, so it stays 11. The pool is then reseated at the
     * position.
     */
    fun scroll(distanceX: Float, distanceY: Float, distanceZ: Float) {
        if (Player.instance.state == Player.State.PAUSED) {
            translateX -= distanceX / 2
        }

        val newTranslateY = (translateY + distanceY / 2)
        if(newTranslateY > -12.0f && newTranslateY < 12.0f) {
            translateY = newTranslateY
        }

        val newTranslateZ = (translateZ + distanceZ / 2)
        if (newTranslateZ <= 0 && newTranslateZ > -4.0f) {
            translateZ = newTranslateZ
        }
        noteCubePool.seekToPosition(Player.instance.sequence.position)
        updatePool()
    }

    /**
     * Example: a scaleFactor of 1.1 gives a step of 1.0, so SIDE_LEFT lowers translateY by 1
     * within (-12, 0] and SIDE_RIGHT within [0, 12); other perspectives move translateZ within
     * (-12, 0]. BEHIND is not zoomed, and a scaleFactor of 1 changes nothing.
     */
    fun zoom(scaleFactor: Float) {
        if((camera.perspectiveType != Camera.Perspective.BEHIND)) {
            if (camera.perspectiveType == Camera.Perspective.SIDE_LEFT) {
                val newTranslateY = (translateY - 10f * (scaleFactor - 1f))
                if (newTranslateY <= 0 && newTranslateY > -12.0f) {
                    translateY = newTranslateY
                }
            }
            else if (camera.perspectiveType == Camera.Perspective.SIDE_RIGHT) {
                val newTranslateY = (translateY - 10f * (scaleFactor - 1f))
                if (newTranslateY >= 0 && newTranslateY < 12.0f) {
                    translateY = newTranslateY
                }
            }
            else {
                val newTranslateZ = (translateZ + 10f * (scaleFactor - 1f))
                if (newTranslateZ <= 0 && newTranslateZ > -12.0f) {
                    translateZ = newTranslateZ
                }
            }
        }
    }

    /**
     * Clears the pan, then sets how many timestamp units before and after the position the pool
     * covers in each perspective, for example 5000 and 30000 for BEHIND, and reseats the pool at
     * the current position.
     */
    fun setPerspectiveType(perspective: Camera.Perspective) {
        translateZ = 0f
        translateY = 0f
        translateX = 0f
        camera.cancelMove()
        camera.perspectiveType = perspective
        noteSquares.updateNotesForCamera(perspective)
        starBackground.setPerspectiveType(perspective)

        if (camera.perspectiveType == Camera.Perspective.BEHIND) {
            noteCubePool.startTimestampOffset = 5000.0
            noteCubePool.endTimestampOffset = 30000.0
        }
        else if (camera.perspectiveType == Camera.Perspective.TOP_DOWN_ANGLE_RIGHT) {
            noteCubePool.startTimestampOffset = 20000.0
            noteCubePool.endTimestampOffset = 30000.0
        }
        else if (camera.perspectiveType == Camera.Perspective.TOP_DOWN_ANGLE_LEFT) {
            noteCubePool.startTimestampOffset = 5000.0
            noteCubePool.endTimestampOffset = 40000.0
        }
        else if (camera.perspectiveType == Camera.Perspective.SIDE_LEFT ||
                camera.perspectiveType == Camera.Perspective.SIDE_RIGHT) {
            noteCubePool.startTimestampOffset = 10000.0
            noteCubePool.endTimestampOffset = 10000.0
        }
        else {
            noteCubePool.startTimestampOffset = 20000.0
            noteCubePool.endTimestampOffset = 15000.0
        }
        noteCubePool.updatePerspective(perspective)
        noteCubePool.seekToPosition(Player.instance.sequence.position)
    }

    /**
     * Reapplies the current perspective, which passes it on to the star background again.
     */
    fun onStarsEnabled() {
        setPerspectiveType(camera.perspectiveType)
    }

    /**
     * A sequence counts as loaded once the pool has handed out at least one cube; the pool itself
     * is filled with unassigned cubes from the start.
     */
    fun isLoaded(): Boolean {
        return noteCubePool.count > 0
    }

    /**
     * Clears the direction tracking, empties the pool under its lock, and hides and discards the
     * overlay cubes before building 20 new ones, so no note keeps an overlay from the old
     * sequence.
     */
    fun clear() {
        prevTimestamp = 0
        noteIdx = 0
        synchronized(noteCubePool) {
            noteCubePool.clear()
        }
        synchronized(pbCubes) {
            pbCubes.forEach {
                it.setVisibility(false)
            }
            pbCubes.clear()

            createPBCubes()
        }
        noteSquares.reset()
        activeCubes.clear()
    }
}
