package quabenia.midi3d.shapes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES30
import android.opengl.GLUtils

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

/**
 * A flat rectangle drawn as two triangles, either with one solid colour or with a texture. The
 * mode is fixed at construction because it decides which shader program is used.
 */
class Square(width: Float, height: Float, private val isUsingTexture: Boolean) {

    private val TAG = Square::class.java.name

    var vertexBuffer: FloatBuffer

    var parentCube: Cube? = null
    /**
     * Starts as the front-facing lookup table. SquareShader.updateForCamera swaps it for another
     * camera perspective.
     */
    var verticesLookupData: FloatArray = SquareShader.instance.verticesLookupData
    var textureHandle: IntArray = IntArray(1)
    var width: Float = 1f
    var height: Float = 1f
    /**
     * In a property initializer the constructor parameter hides the property, so depth starts
     * equal to the given width, not 1.
     */
    var depth: Float = width
    var speed: Float = 0f
    var isVisible = true
    var x: Float = 0f
    var y: Float = 0f;
    var z: Float = 0f

    var isBlending: Boolean = false
    var angleX: Float = 0f
    var angleY: Float = 0f
    var angleZ: Float = 0f

    private var mPositionHandle: Int = 0
    private var mMVPMatrixHandle: Int = 0
    private var mColorHandle: Int = 0


    private var mTextureCoordsHandle: Int = 0
    private var mTextureUniformHandle: Int = 0

    private val drawListBuffer: ShortBuffer
    private val mProgram: Int
    private val textureCoordsBuffer: FloatBuffer
    private val colorBuffer:FloatBuffer

    /**
     * The six vertices are already listed one by one, corners repeated for the second triangle, so
     * the index list is just 0..5.
     */
    private val drawOrder = shortArrayOf(0, 1, 2, 3, 4, 5)

    private val vertexStride = COORDS_PER_VERTEX * 4 // bytes per vertex (4 bytes per float)

    /**
     * Color with red, green, blue and alpha (opacity) values
     */
    internal var color = floatArrayOf(0.2f, 0.70980394f, 0.8980392f, 1.0f)

    var squareCoords: FloatArray


    init {
            // The rectangle is centred on the origin, so each coordinate is half the size. For
            // example, width 2 gives x from -1 to 1.
            squareCoords = floatArrayOf(-width / 2.0f,
                   height / 2.0f, 0.0f,   // top left
                  -width / 2.0f, -height / 2.0f, 0.0f,   // bottom left
                   width / 2.0f, -height / 2.0f, 0.0f,   // bottom right
                  -width / 2.0f,  height / 2.0f, 0.0f,   // top left
                   width / 2.0f, -height / 2.0f, 0.0f,   // bottom right
                   width / 2.0f,  height / 2.0f, 0.0f)   // top right
        this.height = height
        this.width = width


        var bb = ByteBuffer.allocateDirect(
        // (# of coordinate values * 4 bytes per float)
                squareCoords.size * 4)
        bb.order(ByteOrder.nativeOrder())
        vertexBuffer = bb.asFloatBuffer()
        vertexBuffer.put(squareCoords)
        vertexBuffer.position(0)

        bb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 4 bytes per float)
                textureCoords.size * 4)
        bb.order(ByteOrder.nativeOrder())
        textureCoordsBuffer = bb.asFloatBuffer()
        textureCoordsBuffer.put(textureCoords)
        textureCoordsBuffer.position(0)

        bb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 4 bytes per float)
                color.size * 4)
        bb.order(ByteOrder.nativeOrder())
        colorBuffer = bb.asFloatBuffer()
        colorBuffer.put(color)
        colorBuffer.position(0)

        // initialize byte buffer for the draw list
        val dlb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 2 bytes per short)
                drawOrder.size * 2)
        dlb.order(ByteOrder.nativeOrder())
        drawListBuffer = dlb.asShortBuffer()
        drawListBuffer.put(drawOrder)
        drawListBuffer.position(0)

        val sh = SquareShader.instance
        // The program id is copied once here. SquareShader.compile must have run before any Square
        // is built, or this stays 0.
        mProgram = if(isUsingTexture) sh.textureProgram else sh.program

    }


    /**
     * The lookup tables span -1..1, so halves are stored. For example, w = 4 gives x from -2 to 2.
     * Note the argument order: width, depth, height.
     */
    fun setSizes(w: Float, d: Float, h: Float) {
        width = w / 2.0f
        depth = d / 2
        height = h / 2
        updateVertexes()
    }


    /**
     * Scales each lookup component by the extent for its axis. With three coordinates per vertex,
     * i % 3 picks X, Y or Z. A new direct buffer is made on every call.
     */
    fun updateVertexes(){
        val vertices = FloatArray(CubeShader.instance.verticesLookupData.size)
        for(i in verticesLookupData.indices){
            when (i%3) {
                0 -> { //X
                    vertices[i] = width * verticesLookupData[i]
                }
                1 -> { //Y
                    vertices[i] = height * verticesLookupData[i]
                }
                2 -> { //Z
                    vertices[i] = depth * verticesLookupData[i]
                }
            }
        }

        // OpenGL reads client arrays in native byte order, so the buffer must be direct and
        // natively ordered.
        vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertices)
        vertexBuffer.position(0)

    }

    /**
     * Encapsulates the OpenGL ES instructions for drawing this shape.
     *
     * @param mvpMatrix - The Model View Project matrix in which to draw
     * this shape.
     */
    fun draw(mvpMatrix: FloatArray) {

        // Blending is turned on only for this draw and turned off again at the end, so other
        // shapes keep their own blend state.
        if(isBlending) {
            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        }

        //Add program to OpenGL environment
        GLES30.glUseProgram(mProgram)


        // get handle to shape's transformation matrix
        mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "uMVPMatrix2")

        CubeShader.checkGlError("glGetUniformLocation -  uMVP")

        // get handle to vertex shader's a_position member
        mPositionHandle = GLES30.glGetAttribLocation(mProgram, "a_position")
        CubeShader.checkGlError("a_position ")

        // Prepare the triangle coordinate data
        vertexBuffer.position(0)
        GLES30.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                GLES30.GL_FLOAT, false,
                0, vertexBuffer)

        // Enable a handle to the triangle vertices
        GLES30.glEnableVertexAttribArray(mPositionHandle)


        // Only the colour program uses a_color. The texture vertex shader declares it but never
        // reads it.
        if (!isUsingTexture) {

            mColorHandle = GLES30.glGetUniformLocation(mProgram, "a_color")
            CubeShader.checkGlError("a_color ")


            //
            // Pass in the color information
            //
            GLES30.glUniform4fv(mColorHandle, 1, color, 0)
            CubeShader.checkGlError("color")

        }

        //
        // Pass in the combined matrix.
        //
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0)
        CubeShader.checkGlError("glUniformMatrix4fv")

        // A texture name exists only after loadTexture succeeds. Until then no texture coordinates
        // or sampler are set.
        if (textureHandle[0] != 0) {

            //
            // Pass in the texture coordinate information
            //

            mTextureCoordsHandle = GLES30.glGetAttribLocation(mProgram, "aTexCoord")
            CubeShader.checkGlError("texture coords")


            mTextureUniformHandle = GLES30.glGetUniformLocation(mProgram, "u_texture")
            CubeShader.checkGlError("glGetUniformLocation - u_texture")


            textureCoordsBuffer.position(0)
            GLES30.glVertexAttribPointer(mTextureCoordsHandle, 2, GLES30.GL_FLOAT,
                    false, 0, textureCoordsBuffer)
            CubeShader.checkGlError("texture handle")

            // The texture is bound to the active unit, and the sampler is pointed at unit 0.
            // Nothing here calls glActiveTexture, so unit 0 must be the active unit.
            GLES30.glEnableVertexAttribArray(mTextureCoordsHandle)


            //
            // Bind the texture to this unit.
            //
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureHandle[0])


            //
            // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
            //
            GLES30.glUniform1i(mTextureUniformHandle, 0);

        }


        // Draw the square
        GLES30.glDrawElements(
                GLES30.GL_TRIANGLES, drawOrder.size,
                GLES30.GL_UNSIGNED_SHORT, drawListBuffer)


        // Disable vertex array
        GLES30.glDisableVertexAttribArray(mPositionHandle)

        if (textureHandle[0] != 0) {
            GLES30.glDisableVertexAttribArray(mTextureCoordsHandle)
        }

        if (!isUsingTexture) {
            GLES30.glDisableVertexAttribArray(mColorHandle)
        }

        // This restores the default state so later draws are not blended.
        if(isBlending)
            GLES30.glDisable(GLES30.GL_BLEND);

    }


    /**
     * Loads a bitmap into a texture.
     *
     * @param bitmap The bitmap to be used as the OpenGL texture image data.
     */
    fun loadTexture(bitmap: Bitmap ) {
        // Must run on the thread that owns the GL context. The caller keeps the bitmap, which is
        // not recycled here.
        GLES30.glGenTextures(1, textureHandle, 0)
        if (textureHandle[0] != 0) {
            // Bind to the texture in OpenGL
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureHandle[0])

            // Set filtering
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,  GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
            // Without mipmaps, the default minifying filter would leave the texture incomplete.
            // NEAREST on both filters avoids that.
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,  GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)

            // Load the bitmap into the bound texture.
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
        }

        // glGenTextures leaves 0 in the handle when it fails. That is reported as an exception,
        // not a silent untextured draw.
        if (textureHandle[0] == 0) {
            throw RuntimeException("Error loading texture.")
        }
    }


    /**
     * Same as the bitmap version, but decodes a resource and recycles the bitmap once it is
     * uploaded.
     */
    fun loadTexture(context: Context, resourceId:Int){
        GLES30.glGenTextures(1, textureHandle, 0);

        if(textureHandle[0] != 0){

            //
            // Read in the resource
            //
            val options = BitmapFactory.Options();
            // Keeps the texture at the image's own pixel size instead of scaling it to screen
            // density.
            options.inScaled = false;   // No pre-scaling

            val bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options)


            //
            // Bind to the texture in OpenGL
            //
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureHandle[0])

            //
            // Set filtering
            //
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);

            //
            // Load the bitmap into the bound texture.
            //
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)

            //
            // Recycle the bitmap, since its data has been loaded into OpenGL.
            //

            bitmap.recycle();

        }

        if (textureHandle[0] == 0) {
            throw RuntimeException("Error loading texture.")
        }

    }


    fun setColor(r: Float, g: Float, b: Float, a: Float){
        // A new array replaces the old one. draw reads it every time, so the change shows on the
        // next frame.
        color = floatArrayOf(r, g, b, a)
    }

    companion object {

        // number of coordinates per vertex in this array
        internal val COORDS_PER_VERTEX = 3


        // U, V pairs, one per vertex
        internal var textureCoords = floatArrayOf(
                0f, 0f,
                0f, 1f,
                1f, 1f,
                0f, 0f,
                1f, 1f,
                1f, 0f)
    }
}
