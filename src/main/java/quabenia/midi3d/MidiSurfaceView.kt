package quabenia.midi3d

import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView

class MidiSurfaceView(context: Context) : GLSurfaceView(context) {
    val renderer : MidiGLRenderer

    init {
        // Create an OpenGL ES 3.0 context.
        setEGLContextClientVersion(3)

        // The config is 8 bits per RGBA channel, a 16-bit depth buffer and no stencil. The holder
        // format matches it with alpha.
        this.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        holder.setFormat(PixelFormat.RGBA_8888)

        // Set the Renderer for drawing on the GLSurfaceView.
        renderer = MidiGLRenderer(context)
        // The context version and config chooser must be set before setRenderer, and renderMode
        // only after it.
        setRenderer(renderer)

        // Render the view continuously
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    }

    fun pauseRender() {
        // In WHEN_DIRTY mode no frames are drawn until requestRender() or startRender().
        renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    fun startRender() {
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    }
}
