/*
 * Renders a short string as white 17-pixel text on a 40×20 ARGB bitmap, which callers can upload
 * as a texture; text wider than 40 pixels is cut off at the right edge.
 */
package quabenia.midi3d.shapes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

object MidiBitmapFactory {
    fun BitmapWithText(text: String): Bitmap {
        val width = 40.0f
        val height = 20.0f
        val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val rect = RectF(0f, 0f, width, height)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)


        // Fill the background
        paint.color = 0x00000000
        canvas.drawRect(rect, paint)

        paint.textAlign = Paint.Align.LEFT
        paint.textSize = 17f
        paint.color =  Color.argb(255, 255, 255, 255)
        // The baseline sits at y = 15, which leaves 5 pixels below it for descenders within the
        // 20-pixel height.
        canvas.drawText(text, 0f, 15f, paint)

        return bitmap
    }
}
