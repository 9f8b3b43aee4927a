package quabenia.midi3d.shapes

import android.opengl.GLES30

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Two-point line with its own shader program and a flat color. The GL calls in init and draw need
 * a current GL context on the calling thread.
 */
class Line {
    private val VertexShaderCode =
            "#version 300 es \t\t\t  \n" +
                    "uniform mat4 uMVPMatrix;" +
                    "in vec4 vPosition;" +
                    "void main() {" +
                    " gl_Position = uMVPMatrix * vPosition;" +
                    " }"

    private val FragmentShaderCode = "#version 300 es\t\t \t\t\t          \t\n" +
            "precision mediump float;\t\t\t\t\t  \t\n" +
            "uniform vec4 vColor;\t \t\t\t \t\t  \t\n" +
            "out vec4 fragColor;\t \t\t\t \t\t  \t\n" +
            "void main()                                  \n" +
            "{                                            \n" +
            "  fragColor = vColor;                    \t\n" +
            "}                                            \n"

    protected var GlProgram: Int = 0
    private val VertexBuffer: FloatBuffer

    protected var PositionHandle: Int = 0
    protected var ColorHandle: Int = 0
    protected var MVPMatrixHandle: Int = 0

    /**
     * 6 coordinates / 3 per vertex = 2 vertices; stride is 3 * 4 = 12 bytes.
     */
    private val VertexCount = LineCoords.size / COORDS_PER_VERTEX
    private val VertexStride = COORDS_PER_VERTEX * 4 // 4 bytes per float

    internal var color: FloatArray = floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)
    var isBlending = true

    /**
     * Copies the shared LineCoords as they are at construction, so a line built after SetVerts on
     * another line starts from those points.
     */
    init {

// initialize vertex byte buffer for shape coordinates
        val bb = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                LineCoords.size * 4)
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder())

        // create a floating point buffer from the ByteBuffer
        VertexBuffer = bb.asFloatBuffer()
        // add the coordinates to the FloatBuffer
        VertexBuffer.put(LineCoords)
        // set the buffer to read the first coordinate
        VertexBuffer.position(0)

        val vertexShader = CubeShader.LoadShader(GLES30.GL_VERTEX_SHADER,
                VertexShaderCode)
        val fragmentShader = CubeShader.LoadShader(GLES30.GL_FRAGMENT_SHADER,
                FragmentShaderCode)

        // create empty OpenGL ES Program
        GlProgram = GLES30.glCreateProgram()

        // add the vertex shader to program
        GLES30.glAttachShader(GlProgram, vertexShader)

        // add the fragment shader to program
        GLES30.glAttachShader(GlProgram, fragmentShader)

        // creates OpenGL ES program executables
        GLES30.glLinkProgram(GlProgram)
    }


    /**
     * Sets the x of both endpoints (slots 0 and 3) in this line's buffer only; LineCoords is left
     * unchanged.
     */
    fun setX(x: Float) {
        VertexBuffer.put(0, x)
        VertexBuffer.put(3, x)
    }


    /**
     * Writes into the companion LineCoords shared by every Line, then copies them into this
     * buffer. The relative put needs position 0, which init and the rewind below keep.
     */
    fun SetVerts(x1: Float, y1: Float, z1: Float, x2: Float, y2: Float, z2: Float) {

        LineCoords[0] = x1
        LineCoords[1] = y1
        LineCoords[2] = z1
        LineCoords[3] = x2
        LineCoords[4] = y2
        LineCoords[5] = z2

        // add the coordinates to the FloatBuffer
        VertexBuffer.put(LineCoords)
        // set the buffer to read the first coordinate
        VertexBuffer.position(0)
    }


    fun SetColor(red: Float, green: Float, blue: Float, alpha: Float) {

        // Set the color for the line
        color[0] = red
        color[1] = green
        color[2] = blue
        color[3] = alpha

    }

    /**
     * Blending is on by default for lines. It is turned back off after drawing, as is the vertex
     * attribute, so later draws are unaffected.
     */
    fun draw(mvpMatrix: FloatArray) {
        if (isBlending) {
            GLES30.glEnable(GLES30.GL_BLEND)
            GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        }
        // Add program to OpenGL environment
        GLES30.glUseProgram(GlProgram)

        // get handle to vertex shader's vPosition member
        PositionHandle = GLES30.glGetAttribLocation(GlProgram, "vPosition")

        // Enable a handle to the line vertices
        GLES30.glEnableVertexAttribArray(PositionHandle)

        // Prepare the line coordinate data
        GLES30.glVertexAttribPointer(PositionHandle, COORDS_PER_VERTEX, GLES30.GL_FLOAT, false,
                VertexStride, VertexBuffer)

        // get handle to fragment shader's vColor member
        ColorHandle = GLES30.glGetUniformLocation(GlProgram, "vColor")

        // Set the color for drawing the line
        GLES30.glUniform4fv(ColorHandle, 1, color, 0)

        // get handle to shape's transformation matrix
        MVPMatrixHandle = GLES30.glGetUniformLocation(GlProgram, "uMVPMatrix")
        CubeShader.checkGlError("glGetUniformLocation")
        // Apply the projection and view transformation
        GLES30.glUniformMatrix4fv(MVPMatrixHandle, 1, false, mvpMatrix, 0)
        CubeShader.checkGlError("glUniformMatrix4fv")
        // Draw the line
        GLES30.glDrawArrays(GLES30.GL_LINES, 0, VertexCount)

        // Disable vertex array
        GLES30.glDisableVertexAttribArray(PositionHandle)
        if (isBlending)
            GLES30.glDisable(GLES30.GL_BLEND)
    }

    companion object {

        // Number of coordinates per vertex in this array
        internal var COORDS_PER_VERTEX = 3
            private set

        /**
         * One array for all instances, so SetVerts on any line changes it.
         */
        internal var LineCoords = floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f)
    }
}
