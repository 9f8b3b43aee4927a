/*
 * Holds one shared set of GLSL ES 3.00 sources and unit vertex tables for squares, compiles them
 * into a flat-color program and a textured program, and swaps each square's table when the camera
 * perspective changes. compile() must run with a current GL context before any Square is built,
 * because Square reads program or textureProgram once in its init and keeps that value, which is 0
 * if compile() has not run yet. updateForCamera hands each square one of four tables, then
 * Square.updateVertexes scales every x, y and z entry by that square's width, height and depth.
 */
package quabenia.midi3d.shapes

import android.opengl.GLES30

import quabenia.midi3d.Camera

class SquareShader {


    private val TAG = SquareShader::class.java.name


    /**
     * Vertex lookup data for a unit square, one set per camera perspective.
     */

    val verticesLookupData = floatArrayOf( //2d lookup data
                -1.0f,  1.0f, 0.0f, // Position 0
                -1.0f, -1.0f, 0.0f, // Position 1
                1.0f, -1.0f, 0.0f, // Position 2
                -1.0f,  1.0f, 0.0f, // Position 0
                1.0f, -1.0f, 0.0f, // Position 2
                1.0f,  1.0f, 0.0f // Position 3
        )

    /**
     * Every x here is 0, so the square lies in the y-z plane; after setSizes(2f, 6f, 4f) the entry
     * (0, 1, -1) becomes (0, 2, -3), since height is 4/2 and depth is 6/2.
     */
    val verticesLookupBehindData = floatArrayOf( //2d lookup data
                0.0f,  1.0f, 1.0f, // Position 0
                0.0f,  1.0f,-1.0f, // Position 1
                0.0f, -1.0f,-1.0f, // Position 2
                0.0f,  1.0f, 1.0f, // Position 0
                0.0f, -1.0f, -1.0f, // Position 2
                0.0f, -1.0f, 1.0f // Position 3
        )

    /**
     * Every y is 0, so this square lies flat in the x-z plane.
     */
    val verticesLookupRightSideData = floatArrayOf( //2d lookup data
                -1.0f, 0.0f,  1.0f, // Position 0
                -1.0f, 0.0f, -1.0f, // Position 1
                1.0f, 0.0f, -1.0f, // Position 2
                -1.0f, 0.0f,  1.0f, // Position 0
                1.0f, 0.0f, -1.0f, // Position 2
                1.0f, 0.0f,  1.0f // Position 3
        )

    /**
     * Same x-z plane as the right-side table, with every z sign flipped, which mirrors the shape
     * and reverses its triangle winding.
     */
    val verticesLookupLeftSideData = floatArrayOf( //2d lookup data
                -1.0f, 0.0f, -1.0f,// Position 0
                -1.0f, 0.0f,  1.0f,  // Position 1
                 1.0f, 0.0f,  1.0f, // Position 2
                -1.0f, 0.0f, -1.0f,  // Position 0
                 1.0f, 0.0f, 1.0f, // Position 2
                 1.0f, 0.0f,-1.0f // Position 3
        )

    /**
     * Passes aTexCoord straight through as texCoord, which the textured fragment shader reads by
     * that exact name.
     */
    val vertexShaderTextureCode = "#version 300 es\t\t " +
            "\t\t\t          \t\n" +
            "uniform mat4 uMVPMatrix2;     \n" +
            " in vec4 a_position; \n" +
            " in vec2 aTexCoord; \n" +

            " uniform vec4 a_color; \n" +

            "out vec2 texCoord;\t\n" +
            " void main() { " +
            " gl_Position = uMVPMatrix2 * a_position; " +
                    " texCoord = aTexCoord; " +
            " }"

    val vertexShaderCode ="#version 300 es\t\t " +
            "\t\t\t          \t\n" +
            "uniform mat4 uMVPMatrix2;     \n" +
            " in vec4 a_position; \n" +


            " uniform vec4 a_color; \n" +

            "out vec4 vColor;\t"+
            " void main() { " +
            " gl_Position = uMVPMatrix2 * a_position; " +
            " vColor = a_color; " +
            " }"




    /**
     * Takes each pixel from u_texture at the interpolated texCoord, so it only links with the
     * texture vertex shader that writes texCoord.
     */
    val fragmentShaderCode =
                    "#version 300 es\t\t "+
                    "\t\t\t          \t\n" +
                    "precision mediump float;\t\t\t\t\t "+
                    " \t\n" +
                    "out vec4 fragColor;\t " +
                    "\t\t\t " +
                            "\t\t  \t\n" +
            " in vec2 texCoord; \n" +

                    " uniform sampler2D u_texture; \n" +
                    " void main() { \n" +

                    "  fragColor = texture(u_texture, texCoord); } \n" //no color, use texture



    /**
     * Writes the interpolated vColor unchanged, so each square is one flat a_color.
     */
    val fragmentShaderColorCode =
                    "#version 300 es\t\t "+
                    "\t\t\t          \t\n" +
            "precision mediump float;\t\t\t\t\t "+
            " \t\n" +
            "out vec4 fragColor;\t " +
            "\t\t\t " +
            "\t\t  \t\n" +
                     " in vec4 vColor;\t " +
            "\t\t\t " +
            "\t\t  \t\n" +
            " void main() { \n" +

             "  fragColor = vColor; " +
            " }           \t\n"


    companion object {
        /**
         * Created eagerly on first access, so Square field defaults can read its tables before
         * compile() runs.
         */
        val instance = SquareShader()
    }


    /**
     * Stays 0 until compile() succeeds in setting it.
     */
    var program : Int = 0

    var textureProgram : Int = 0

    /**
     * Any perspective other than the three named ones gets the front-facing table, and each square
     * receives the shared array itself rather than its own copy.
     */
    fun updateForCamera(squares: List<Square>, perspective: Camera.Perspective){
        squares.forEach{ square ->
            if(perspective == Camera.Perspective.BEHIND){
                square.verticesLookupData = verticesLookupBehindData
            }else if(perspective == Camera.Perspective.SIDE_LEFT){
                square.verticesLookupData = verticesLookupLeftSideData
            }else if(perspective == Camera.Perspective.SIDE_RIGHT){
                square.verticesLookupData = verticesLookupRightSideData
            }else{
                square.verticesLookupData = verticesLookupData
            }
            //TODO optimize, should set the vertexBuffer = ...
            square.updateVertexes()

        }

    }


    /**
     * The fragment source comes first in each call; swapping the two pairs would link shaders
     * whose in and out variables do not match.
     */
    fun compile() {
        this.program = compile(fragmentShaderColorCode, vertexShaderCode)
        this.textureProgram = compile(fragmentShaderCode, vertexShaderTextureCode)
    }


    fun compile(fragmentCode:String, vertexCode:String): Int {
        // prepare shaders and OpenGL program
        val vertexShader = CubeShader.LoadShader(GLES30.GL_VERTEX_SHADER,
                vertexCode)
        val fragmentShader = CubeShader.LoadShader(GLES30.GL_FRAGMENT_SHADER,
                fragmentCode)

        // GL returns 0 here when it cannot create a program.
        val program = GLES30.glCreateProgram()             // create empty OpenGL Program

        GLES30.glAttachShader(program, vertexShader)   // add the vertex shader to program
        GLES30.glAttachShader(program, fragmentShader) // add the fragment shader to program
        GLES30.glLinkProgram(program)                  // creates OpenGL program executables
        // Only the GL error flag is checked after linking, so the handle is returned without
        // reading the link status.
        CubeShader.checkGlError("linking")

        return program
    }



}
