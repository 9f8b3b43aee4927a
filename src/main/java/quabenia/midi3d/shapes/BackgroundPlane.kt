package quabenia.midi3d.shapes

import android.opengl.GLES30
import android.opengl.Matrix
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Two strips of stacked squares, each one view wide, drawn in alternating colours behind
 * everything else.
 */
class BackgroundPlane {
    private val TAG = javaClass.name
    private lateinit var vertices: Array<FloatBuffer> // vertex buffers for each set of squares
    private val verticesPerFace = 6
    private val coordsPerFace = verticesPerFace * 3
    private val color1 = floatArrayOf(0.14f, 0.49686274f, 0.6986275f, 1f)
    private val color2 = floatArrayOf(0.1f, 0.35490197f, 0.49901962f, 1f)
    private var position: Long = 0
    private var faceCount: Array<Int> = arrayOf(0, 0)   // number of faces in the buffers
    private val backgroundSquares: Array<MutableList<Square>> = arrayOf(mutableListOf(), mutableListOf())
    private var hasCopiedBuffer = false
    private var lastY = 0f
    private var lastZ = 0f
    private var width = 0f
    // The result of multiplyMM may not share an array with its operands.
    private val tempMatrix = FloatArray(16)

    fun generate(yMin: Float, yMax: Float, viewWidth: Float) {
        // Squares are built only on the first call; later calls keep them and only allocate fresh
        // vertex buffers, which the next draw fills in whole.
        if (backgroundSquares[0].size == 0) {
            val Z = -0.15f
            width = viewWidth
            // Each strip is split into ten rows, e.g. yMin 0 and yMax 2 give rows 0.2 high.
            val height = (yMax - yMin) / 10
            for (j in 0..1) {
                var y = yMin
                while (y < yMax) {
                    val square = Square(viewWidth, height, false)
                    square.z = Z
                    square.y = y
                    // Strip 0 is centred on the first view width and strip 1 on the next, so
                    // together they span two widths.
                    square.x = viewWidth/2 + j*viewWidth
                    square.isBlending = false
                    backgroundSquares[j].add(square)
                    y += height
                }
            }
        }
        vertices = arrayOf(createVertexBuffer(), createVertexBuffer())
        hasCopiedBuffer = false
    }

    fun updateBackground(newPosition: Long) {
        if (position != newPosition) {
            position = newPosition
            var screenPosition = newPosition
            // The strip at newPosition % 2 moves to that screen and the other strip to the one
            // after, e.g. position 3 puts strip 1 at x = 3.5 widths and strip 0 at 4.5.
            var buffer = screenPosition.toInt() % 2
            val until = screenPosition + 1
            while (screenPosition <= until) {
                for (j in backgroundSquares[buffer].indices) {
                    backgroundSquares[buffer][j].x = width/2 + width*screenPosition
                }
                buffer = ++buffer % 2
                screenPosition++
            }
        }
    }

    /**
     * 1080 bytes, room for 270 floats, which is 15 faces of 18 floats each.
     */
    private fun createVertexBuffer(): FloatBuffer {
        // size in bytes
        return ByteBuffer.allocateDirect(coordsPerFace * 3 * 20)
                // use the device hardware's native byte order
                .order(ByteOrder.nativeOrder())
                // create a floating point buffer from the ByteBuffer
                .asFloatBuffer()
    }

    fun startUpdating() {
        faceCount[0] = 0
        faceCount[1] = 0
        vertices[0].position(0)
        vertices[1].position(0)
    }

    private fun updateVertices(screenX: Float, screenY: Float, screenZ: Float, pos: Int, square: Square) {
        val buffer = pos % 2
        var first = coordsPerFace*(faceCount[buffer])

        for (index in 0 until coordsPerFace step 3) {
            // Stops writing a face that would run past the buffer's end.
            if (first + 2 > vertices[buffer].capacity()) {
                Log.d(TAG, "exceeded capacity")
                break
            }
            vertices[buffer].put(first++, square.squareCoords[index] + screenX + square.x)
            // While the Y and Z translation is unchanged since the last draw, only x is rewritten
            // and the earlier y and z stay in place.
            if (!hasCopiedBuffer) {
                vertices[buffer].put(first++, square.squareCoords[index + 1] + screenY + square.y)
                vertices[buffer].put(first++, square.squareCoords[index + 2] + screenZ + square.z)
            } else {
                // y and z are already in the buffer
                first += 2
            }
        }

        faceCount[buffer]++
    }

    private fun draw(mvpMatrix: FloatArray) {

        // Add program to OpenGL environment
        GLES30.glUseProgram(CubeShader.instance.mProgramObject)
        // get handle to the MVP matrix uniform
        MVPMatrixHandle = GLES30.glGetUniformLocation(CubeShader.instance.mProgramObject, "uMVPMatrix")
        CubeShader.checkGlError("glGetUniformLocation")
        colorHandle = GLES30.glGetUniformLocation(CubeShader.instance.mProgramObject, "vColor")

        // Apply the projection and view transformation
        GLES30.glUniformMatrix4fv(MVPMatrixHandle, 1, false, mvpMatrix, 0)
        CubeShader.checkGlError("glUniformMatrix4fv")

        // Now draw the background planes
        for (index in backgroundSquares.indices) {
            vertices[index].position(VERTEX_POS_INDX)
            GLES30.glVertexAttribPointer(
                    VERTEX_POS_INDX,
                    3, GLES30.GL_FLOAT,
                    false,
                    0, vertices[index])
            GLES30.glEnableVertexAttribArray(VERTEX_POS_INDX)
            if (index == 0)
                GLES30.glUniform4fv(colorHandle, 1, color1, 0)
            else
                GLES30.glUniform4fv(colorHandle, 1, color2, 0)
            // The vertex count follows the faces written this frame, six vertices per face.
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES , 0, verticesPerFace*faceCount[index])
        }
        // From here on y and z are reused until the translation changes or generate makes new
        // buffers.
        hasCopiedBuffer = true
    }

    // android color handle
    private var colorHandle = 0

    // handle to the MVP matrix uniform
    private var MVPMatrixHandle = 0

    // index of the vertex position attribute
    private var VERTEX_POS_INDX = 0

    fun drawBackgroundPlanes(mvpMatrix: FloatArray, rotationMatrix: FloatArray, viewMatrix: FloatArray, projectionMatrix: FloatArray, translateX: Float, translateY: Float, translateZ: Float) {

        try {
            // Resets face counts and buffer positions so each frame overwrites the buffers from
            // the start.
            startUpdating()

            // Update buffer if the y or z translation changes
            if (lastY != translateY || lastZ != translateZ)
                hasCopiedBuffer = false

            for (index in backgroundSquares.indices) {
                for (j in backgroundSquares[index].indices) {
                    updateVertices(translateX, translateY, translateZ, j + index, backgroundSquares[index][j])
                }
            }

            // Create a rotation transformation for the plane
            Matrix.setIdentityM(rotationMatrix, 0)

            // Combine the rotation matrix with the projection and camera view
            Matrix.multiplyMM(tempMatrix, 0, viewMatrix, 0, rotationMatrix, 0)
            // With an identity rotation the result is projection times view.
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, tempMatrix, 0)

            // Draw plane
            draw(mvpMatrix)

            // Recorded only once the draw completes; an exception skips this.
            lastY = translateY
            lastZ = translateZ

        } catch (e: Exception) {
            // An exception only prints its trace, and this frame's background is skipped.
            e.printStackTrace()
        }
    }
}
