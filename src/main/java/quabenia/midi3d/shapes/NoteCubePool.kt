/*
 * Keeps a reusable list of note cubes ordered by time and tracks a visible window into it, with
 * startIdx and endIdx bounding the cubes near the player position. Cubes are taken in order
 * through getNewCube, counted by count, and recycled from one end of the list to the other as
 * playback moves. Each frame, startUpdating clears the per-shade, per-channel vertex buffers,
 * updateVertices packs the enabled faces of each cube into them, and draw issues one GL draw call
 * per non-empty buffer. The three shade sets are full, 85% and 70% brightness of the 16 channel
 * colors.
 */
package quabenia.midi3d.shapes

import android.opengl.GLES30
import android.util.Log

import quabenia.midi3d.Camera
import quabenia.midi3d.Player
import quabenia.midi3d.Settings

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class NoteCubePool {
    private val TAG = NoteCubePool::class.java.name
    /**
     * Timestamp order is assumed by the index-based scans below, which stop at the first or last
     * match.
     */
    val noteCubes = mutableListOf<Cube>()
    private val POOL_SIZE = 5000
    private val MAX_POOL_SIZE = 10000
    var startIdx: Int = 0
    var endIdx: Int = 0
    /**
     * Visible window around the playback position: from position minus startTimestampOffset to
     * position plus endTimestampOffset.
     */
    var startTimestampOffset = 10000.0
    var endTimestampOffset = 15000.0
    var offset = 0
    var count = 0
    
    /**
     * Indexed [shade][channel]: 3 shades by 16 channels, so 48 buffers.
     */
    private lateinit var vertices: Array<Array<FloatBuffer>>
    /**
     * Faces written so far into each [shade][channel] buffer this frame.
     */
    private var faceCount: Array<Array<Int>> = Array(3) { Array(16) { 0 } }
    private var totalFaceCount: Int = 0
    private lateinit var colorShades: Array<Array<FloatArray>>
    private var dimmedColors1 = Array(16) { FloatArray(0) }
    private var dimmedColors2 = Array(16) { FloatArray(0) }
    
    private val verticesPerFace = 6
    private val coordsPerFace = verticesPerFace * 3
    /**
     * Size in bytes for allocateDirect: 18 × 6 × 1000 = 108000 bytes, which is 27000 floats, room
     * for 1500 faces per buffer.
     */
    private val VERTEX_BUFFER_CAPACITY = coordsPerFace * 6 * 1000
    
    /**
     * One flag per cube face, in the order of Cube.mVertices; faces 0–1, 2–3 and 4–5 use shades 0,
     * 1 and 2.
     */
    private var isFaceEnabled: Array<Boolean> = arrayOf(true, true, true, true, true, true)
    private var perspective: Camera.Perspective = Camera.Perspective.TOP_DOWN
    
    // Shader
    private var VERTEX_POS_INDX: Int = 0
    private var MVPMatrixHandle: Int = 0
    private var colorHandle: Int = 0

    init {
        configure()
    }

    /**
     * Preallocates POOL_SIZE cubes and all 48 direct buffers, about 5.2 MB in total, and derives
     * the dimmed colors.
     */
    private fun configure() {
        for (i in 0 until POOL_SIZE) {
            val cube = Cube()
            noteCubes.add(cube)
        }

        vertices = arrayOf(createChannelBuffers(), createChannelBuffers(), createChannelBuffers())
        
        for (i in 0..15) {
            // The clone keeps Settings' colors intact; only RGB is scaled, so alpha is unchanged,
            // e.g. red 0.8 becomes 0.68 and 0.56.
            val color1 = Settings.instance.channelColors[i].clone()
            color1[0] = color1[0] * 0.85f
            color1[1] = color1[1] * 0.85f
            color1[2] = color1[2] * 0.85f
            dimmedColors1[i] = color1

            val color2 = Settings.instance.channelColors[i].clone()
            color2[0] = color2[0] * 0.7f
            color2[1] = color2[1] * 0.7f
            color2[2] = color2[2] * 0.7f
            dimmedColors2[i] = color2
        }
        
        colorShades = arrayOf(
            Settings.instance.channelColors,
            dimmedColors1,
            dimmedColors2
        )
    }

    private fun createChannelBuffers() = arrayOf<FloatBuffer>(
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer(),
        createVertexBuffer()
    )

    private fun createVertexBuffer(): FloatBuffer {
        return  ByteBuffer.allocateDirect(VERTEX_BUFFER_CAPACITY).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }

    /**
     * Moves the cube at idx1 to the end of the list, shifting every later cube down one index.
     */
    private fun swapUp(idx1: Int) {
        noteCubes.add(noteCubes.removeAt(idx1))
    }

    /**
     * Moves the last cube to idx1, shifting the cubes from idx1 onward up one index.
     */
    private fun swapDown(idx1: Int) {
        noteCubes.add(idx1, noteCubes.removeAt(noteCubes.size - 1))
    }
    
    /**
     * Only grows the list: with 5000 cubes and count 7000, 2000 new cubes are appended; a smaller
     * count changes nothing.
     */
    fun expandPool(count: Int) {
        if (count > noteCubes.size) {
            val expandBy = count - noteCubes.size
            for (index in 0 until expandBy) {
                val cube = Cube()
                noteCubes.add(cube)
            }
        }
    }

    /**
     * Re-derives the window indices for a jump to timestamp; e.g. timestamp 20000 gives the range
     * 10000 to 35000. If no loaded cube matches, the old index is kept.
     */
    fun seekToPosition(timestamp: Long) {
        val startTimestamp = timestamp - startTimestampOffset
        val endTimestamp = timestamp + endTimestampOffset

        var forwardIdx = -1
        run out@ {
            for ((idx, cube) in noteCubes.withIndex()) {
                if (cube.midiEvent != null && startTimestamp < cube.endTimestamp) {
                    forwardIdx = idx
                    return@out
                }
            }
        }
        
        if (forwardIdx >= 0) {
            startIdx = forwardIdx
        }

        var backwardIdx = -1
        run out@ {
            val iterator = noteCubes.listIterator(noteCubes.size)
            while (iterator.hasPrevious()) {
                val cube = iterator.previous()
                if (cube.midiEvent != null && cube.startTimestamp < endTimestamp) {
                    // After previous() the cursor sits before the returned cube, so nextIndex() is
                    // that cube's index.
                    backwardIdx = iterator.nextIndex()
                    return@out
                }
            }
        }
    
        if (backwardIdx >= 0) {
            endIdx = backwardIdx
        }
    }
    
    /**
     * Only checked once the list holds MAX_POOL_SIZE cubes; true when the last loaded cube starts
     * under 15000 after the cube at endIdx, meaning little loaded data lies ahead.
     */
    fun isCloseToEnd(): Boolean {
        if (noteCubes.size == MAX_POOL_SIZE) {
            val lastIndexCube = noteCubes[count - 1]
            val endIdxCube = noteCubes[endIdx]
            val dt = lastIndexCube.startTimestamp - endIdxCube.startTimestamp
            if (endIdxCube.midiEvent != null && dt < 15000L) {
                return true
            }
        }
    
        return false
    }

    /**
     * Mirror of isCloseToEnd for the front of the list; also true when the window already starts
     * at index 0.
     */
    fun isCloseToStart(): Boolean {
        if (noteCubes.size == MAX_POOL_SIZE) {
            val firstIndexCube = noteCubes[0]
            val startIdxCube = noteCubes[startIdx]
            val dt = startIdxCube.endTimestamp - firstIndexCube.startTimestamp
            if (startIdxCube.midiEvent != null && (dt < 15000L || startIdx == 0)) {
                return true
            }
        }

        return false
    }

    /**
     * After the front cube moves to the end, every index drops by one, so both window bounds
     * follow; startIdx stops at 0.
     */
    fun onNextCube() {
        swapUp(0)
        offset++
        if (startIdx > 0) {
            startIdx--
        }
        endIdx--
    }

    fun onPreviousCube() {
        swapDown(0)
        offset--
    }

    /**
     * Offers the front cube for reuse at the end when the data loaded ahead of endIdx spans under
     * 20000; otherwise null.
     */
    fun getNextCube(): Cube? {
        if (noteCubes.size == MAX_POOL_SIZE) {
            val lastIndexCube = noteCubes[count - 1]
            val endIdxCube = noteCubes[endIdx]
            if (endIdxCube.midiEvent != null && (lastIndexCube.startTimestamp - endIdxCube.startTimestamp) < 20000L) {
                return noteCubes[0]
            }
        }

        return null
    }

    /**
     * Offers the last cube for reuse at the front under the same conditions as isCloseToStart,
     * without the midiEvent check.
     */
    fun getPreviousCube(): Cube? {
        if (noteCubes.size == MAX_POOL_SIZE) {
            val firstIndexCube = noteCubes[0]
            val startIdxCube = noteCubes[startIdx]
            if ((startIdxCube.endTimestamp - firstIndexCube.startTimestamp) < 15000L || startIdx == 0) {
                return noteCubes[noteCubes.size - 1]
            }
        }

        return null
    }

    /**
     * Overlap test: the cube counts when any part of it lies inside the window around the current
     * sequence position.
     */
    fun isObjectInRange(cube: Cube): Boolean {
        val timestamp = Player.instance.sequence.position
        return cube.endTimestamp > timestamp - startTimestampOffset && cube.startTimestamp < timestamp + endTimestampOffset
    }

    /**
     * Calls body for each visible, in-range cube with an event, moving startIdx forward past cubes
     * that have left the window and moving endIdx to the last cube drawn beyond it.
     */
    fun forEach(body: (Cube) -> Unit) {
        var foundStartIdx = false

        for (i in startIdx until endIdx) {
            if (noteCubes[i].midiEvent != null && isObjectInRange(noteCubes[i]) && noteCubes[i].isVisible) {
                if (!foundStartIdx) {
                    startIdx = i
                    foundStartIdx = true
                }
                body(noteCubes[i])
            }
        }

        // Don't search the full range of the collection
        val timestamp = Player.instance.sequence.position + endTimestampOffset
        // The second scan starts at endIdx, which the first loop excludes, so no cube is passed to
        // body twice.
        var i = endIdx
        var cube = noteCubes[i]
        while (cube.midiEvent != null && cube.startTimestamp < timestamp) {
            if (noteCubes[i].midiEvent != null && isObjectInRange(noteCubes[i]) && noteCubes[i].isVisible) {
                body(noteCubes[i])
                endIdx = i
            }
            // Stops at the last element so ++i never indexes past the list.
            if (i >= noteCubes.size - 1) {
                break
            }
            cube = noteCubes[++i]
        }
    }

    /**
     * Hands out cubes in list order: reuses the cube at index count or appends one when count
     * reaches the list size; returns null once count reaches MAX_POOL_SIZE (10000).
     */
    fun getNewCube(): Cube? {
        var newCube: Cube? = null
        
        if (count < MAX_POOL_SIZE) {
            if (count >= noteCubes.size) {
                // Pool is not full, expand the array
                newCube = Cube()
                noteCubes.add(newCube)
            } else {
                // Reuse an existing cube
                newCube = noteCubes[count]
            }

            count++
        }

        return newCube
    }

    /**
     * Inserts at startIdx, so cubes from there on move up one index; count and the window indices
     * are left as they are.
     */
    fun getNewCubeInstance(): Cube {
        val cube = Cube()
        noteCubes.add(startIdx, cube)
        return cube
    }
    
    /**
     * Perspectives not listed keep the previous face mask; every listed mask disables face 1.
     */
    fun updatePerspective(perspective: Camera.Perspective) {
        this.perspective = perspective
        if (perspective == Camera.Perspective.BEHIND) {
            this.isFaceEnabled = arrayOf(true, false, true, false, true, true)
        } else if (perspective == Camera.Perspective.SIDE_RIGHT) {
            this.isFaceEnabled = arrayOf(true, false, true, true, false, true)
        } else if (perspective == Camera.Perspective.SIDE_LEFT) {
            this.isFaceEnabled = arrayOf(true, false, true, true, true, false)
        } else if (perspective == Camera.Perspective.TOP_DOWN_ANGLE_RIGHT) {
            this.isFaceEnabled = arrayOf(true, false, false, true, true, true)
        } else if (perspective == Camera.Perspective.TOP_DOWN_ANGLE_LEFT) {
            this.isFaceEnabled = arrayOf(true, false, true, false, true, true)
        } else if (perspective == Camera.Perspective.TOP_DOWN) {
            this.isFaceEnabled = arrayOf(true, false, true, true, true, true)
        }
    }
    
    /**
     * Must run before the frame's updateVertices calls: it resets the per-buffer face counts and
     * puts each buffer back at position 0 for the next draw.
     */
    fun startUpdating() {
        for (i in faceCount.indices) {
            for (j in faceCount[i].indices) {
                faceCount[i][j] = 0
                vertices[i][j].position(0)
            }
        }
    
        totalFaceCount = 0
    }
    
    /**
     * Writes each enabled face's 6 vertices, offset by the translation and the cube's position,
     * into the buffer of its shade and the cube's channel; cubes without an event fall into
     * channel 0.
     */
    fun updateVertices(translateX: Float, translateY: Float, translateZ: Float, cube: Cube) {
        val channel = cube.midiEvent?.channel?.toInt() ?: 0
        
        faces@ for (i in 0..5) {
            if (!isFaceEnabled[i]) continue
        
            // Faces are paired per shade, e.g. face 3 gives index 1, the 85% color.
            val index = i / 2
            val buffer = vertices[index][channel]
            // Absolute puts at faceCount × 18 floats append after the faces already written this
            // frame.
            var vertexArrPosition = coordsPerFace * faceCount[index][channel]
            // Face i occupies 18 consecutive coords in mVertices, e.g. face 2 uses 36 to 53.
            val start = i * coordsPerFace
            val end = start + coordsPerFace
            
            for (vertexIdx in start until end step 3) {
                // A face that does not fit is not written or counted.
                if (vertexArrPosition + 2 > buffer.capacity()) {
                    Log.d(TAG, "exceeded capacity")
                    continue@faces
                }
    
                buffer.put(vertexArrPosition++, cube.mVertices!![vertexIdx] + translateX + cube.x)
                buffer.put(vertexArrPosition++, cube.mVertices!![vertexIdx + 1] + translateY + cube.y)
                buffer.put(vertexArrPosition++, cube.mVertices!![vertexIdx + 2] + translateZ + cube.z)
            }
            
            faceCount[index][channel]++
            totalFaceCount++
        }
    }
    
    /**
     * Draws every non-empty buffer with alpha blending, each in its own uniform color; nothing is
     * drawn if updateVertices wrote no faces since startUpdating.
     */
    fun draw(mvpMatrix: FloatArray) {
        if (totalFaceCount == 0) return

        // Enable Blending
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        
        GLES30.glUseProgram(CubeShader.instance.mProgramObject)

        MVPMatrixHandle = GLES30.glGetUniformLocation(CubeShader.instance.mProgramObject, "uMVPMatrix")
        CubeShader.checkGlError("glGetUniformLocation")

        colorHandle = GLES30.glGetUniformLocation(CubeShader.instance.mProgramObject, "vColor")

        GLES30.glUniformMatrix4fv(MVPMatrixHandle, 1, false, mvpMatrix, 0)
        CubeShader.checkGlError("glUniformMatrix4fv")
        
        for (i in vertices.indices) {
            for (j in vertices[i].indices) {
                if (faceCount[i][j] != 0) {
                    val buffer = vertices[i][j]

                    // VERTEX_POS_INDX is 0 here, so the attribute reads from the buffer's first
                    // float.
                    buffer.position(VERTEX_POS_INDX)
                    GLES30.glVertexAttribPointer(VERTEX_POS_INDX, 3, GLES30.GL_FLOAT, false, 0, buffer)
                    GLES30.glEnableVertexAttribArray(VERTEX_POS_INDX)

                    val colorShade = colorShades[i][j]
                    GLES30.glUniform4fv(colorHandle, 1, colorShade, 0)

                    // Vertex count is 6 per face, e.g. 10 faces draw 60 vertices.
                    GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, verticesPerFace * faceCount[i][j])
                }
            }
        }
        
        GLES30.glDisable(GLES30.GL_BLEND)
    }
    
    /**
     * Resets counters and detaches events while keeping every cube object for reuse by getNewCube.
     */
    fun clear() {
        endIdx = 0
        startIdx = 0
        offset = 0
        count = 0
    
        for (cube in noteCubes) {
            cube.midiEvent = null
        }
    }
}
