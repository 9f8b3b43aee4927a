package quabenia.midi3d.shapes

import android.opengl.GLES30
import android.util.Log

/**
 * Shared GLES 3.0 program for the cubes, the note cube pool and the background plane: a position
 * at attribute 0, a uMVPMatrix uniform and one flat vColor uniform. It also holds the unit cube
 * (±1) that Cube and Square scale into their own vertex buffers.
 */
class CubeShader {

    private val vertexShaderCode =
            "#version 300 es\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "layout(location = 0) in vec4 vPosition;\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * vPosition;\n" +
            "}\n"

    private val fragmentShaderCode =
            "#version 300 es\n" +
            "precision mediump float;\n" +
            "uniform vec4 vColor;\n" +
            "out vec4 fragColor;\n" +
            "void main() {\n" +
            "  fragColor = vColor;\n" +
            "}\n"

    /**
     * 0 until compile runs on the GL thread.
     */
    var mProgramObject = 0

    /**
     * 36 vertices, two triangles per face, six faces in the order front (+z), back (-z), left
     * (-x), right (+x), top (+y) and bottom (-y), so face i starts at vertex i * 6.
     */
    val verticesLookupData = floatArrayOf(
            // front
            -1f, 1f, 1f,   -1f, -1f, 1f,   1f, -1f, 1f,
            -1f, 1f, 1f,   1f, -1f, 1f,    1f, 1f, 1f,
            // back
            1f, 1f, -1f,   1f, -1f, -1f,   -1f, -1f, -1f,
            1f, 1f, -1f,   -1f, -1f, -1f,  -1f, 1f, -1f,
            // left
            -1f, 1f, -1f,  -1f, -1f, -1f,  -1f, -1f, 1f,
            -1f, 1f, -1f,  -1f, -1f, 1f,   -1f, 1f, 1f,
            // right
            1f, 1f, 1f,    1f, -1f, 1f,    1f, -1f, -1f,
            1f, 1f, 1f,    1f, -1f, -1f,   1f, 1f, -1f,
            // top
            -1f, 1f, -1f,  -1f, 1f, 1f,    1f, 1f, 1f,
            -1f, 1f, -1f,  1f, 1f, 1f,     1f, 1f, -1f,
            // bottom
            -1f, -1f, 1f,  -1f, -1f, -1f,  1f, -1f, -1f,
            -1f, -1f, 1f,  1f, -1f, -1f,   1f, -1f, 1f
    )

    /**
     * Needs a current GL context.
     */
    fun compile() {
        val vertexShader = LoadShader(GLES30.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader = LoadShader(GLES30.GL_FRAGMENT_SHADER, fragmentShaderCode)

        mProgramObject = GLES30.glCreateProgram()
        GLES30.glAttachShader(mProgramObject, vertexShader)
        GLES30.glAttachShader(mProgramObject, fragmentShader)
        GLES30.glLinkProgram(mProgramObject)
        checkGlError("glLinkProgram")
    }

    companion object {
        private val TAG = CubeShader::class.java.name

        val instance = CubeShader()

        /**
         * Compiles one shader. A compile error is logged with the driver's message.
         */
        fun LoadShader(type: Int, shaderSrc: String): Int {
            val shader = GLES30.glCreateShader(type)
            GLES30.glShaderSource(shader, shaderSrc)
            GLES30.glCompileShader(shader)

            val compiled = IntArray(1)
            GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0)
            if (compiled[0] == 0) {
                Log.e(TAG, "shader compile failed: " + GLES30.glGetShaderInfoLog(shader))
            }
            return shader
        }

        /**
         * Logs any pending GL error with the operation that preceded it.
         */
        fun checkGlError(op: String) {
            val error = GLES30.glGetError()
            if (error != GLES30.GL_NO_ERROR) {
                Log.e(TAG, "$op: glError $error")
            }
        }
    }
}
