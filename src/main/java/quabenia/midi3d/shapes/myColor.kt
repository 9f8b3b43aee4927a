/*
 * Gives RGBA float arrays with channels in [0, 1] for OpenGL color uniforms. Fixed colors come
 * either from 0–255 byte values divided by 255 or from android.graphics.Color constants. Helpers
 * convert between packed ARGB ints and float arrays. Each call allocates a new array, so a caller
 * can change its copy without affecting others.
 */
package quabenia.midi3d.shapes

import android.graphics.Color

/**
 * Contains different colors to use for user interface elements
 */
object myColor {
	internal fun purple(): FloatArray {
		return floatArrayOf(0.5f, 0.0f, 0.5f, 1.0f)
	}

	internal fun violet(): FloatArray {
		// Byte channels over 255 give fractions; 138/255 ≈ 0.541.
		return floatArrayOf(138 / 255.0f, 43 / 255.0f, 226 / 255.0f, 1.0f)
	}

	/**
	 * Only the RGB bytes of the Color constant are read, and alpha is fixed at 1.0.
	 */
	internal fun red(): FloatArray {
		return floatArrayOf(
			Color.red(Color.RED) / 255.0f, Color.green(Color.RED) / 255.0f, Color.blue(Color.RED) / 255.0f, 1.0f
		)
	}

	internal fun darkGreen(): FloatArray {
		return floatArrayOf(0f, .5f, 0.0f, 1.0f)
	}

	internal fun white(): FloatArray {
		return floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f)
	}

	internal fun pink(): FloatArray {
		return floatArrayOf(
			1.0f, 192 / 255.0f, 203 / 255.0f, 1.0f
		)
	}

	internal fun green(): FloatArray {
		return floatArrayOf(
			Color.red(Color.GREEN) / 255.0f, Color.green(Color.GREEN) / 255.0f, Color.blue(Color.GREEN) / 255.0f, 1.0f
		)
	}

	internal fun magenta(): FloatArray {
		return floatArrayOf(
			Color.red(Color.MAGENTA) / 255.0f, Color.green(Color.MAGENTA) / 255.0f, Color.blue(Color.MAGENTA) / 255.0f, 1.0f
		)
	}

	internal fun lightBlue(): FloatArray {
		return floatArrayOf(76f / 255f, 164f / 255f, 219f / 255f, 1.0f)
	}

	internal fun orange(): FloatArray {
		return floatArrayOf(1.0f, 165 / 255.0f, 0.0f, 1.0f)
	}

	internal fun blue(): FloatArray {
		return floatArrayOf(
			Color.red(Color.BLUE) / 255.0f, Color.green(Color.BLUE) / 255.0f, Color.blue(Color.BLUE) / 255.0f, 1.0f
		)
	}

	internal fun yellow(): FloatArray {
		return floatArrayOf(
			Color.red(Color.YELLOW) / 255.0f, Color.green(Color.YELLOW) / 255.0f, Color.blue(Color.YELLOW) / 255.0f, 1.0f
		)
	}

	internal fun cyan(): FloatArray {
		return floatArrayOf(
			Color.red(Color.CYAN) / 255.0f, Color.green(Color.CYAN) / 255.0f, Color.blue(Color.CYAN) / 255.0f, 1.0f
		)
	}

	internal fun gray(): FloatArray {
		return floatArrayOf(
			Color.red(Color.GRAY) / 255.0f, Color.green(Color.GRAY) / 255.0f, Color.blue(Color.GRAY) / 255.0f, 1.0f
		)
	}

    internal fun brickRed(): FloatArray {
    	return floatArrayOf(178 / 255.0f, 34 / 255.0f,  34 / 255.0f, 1.0f)
    }

	internal fun seaGreen(): FloatArray {
		return floatArrayOf(46 / 255.0f, 149 / 255.0f, 87 / 255.0f, 1.0f)
	}

	/**
	 * Color.red/green/blue/alpha take each byte out of the packed ARGB int; 0x80FF0000 gives [1,
	 * 0, 0, ≈0.502].
	 */
	internal fun RGBAToFloatArray(rgba: Int): FloatArray {
		return floatArrayOf(
			Color.red(rgba) / 255.0f, Color.green(rgba) / 255.0f, Color.blue(rgba) / 255.0f,
			Color.alpha(rgba) / 255.0f
		)
	}

	/**
	 * Reads only indices 0–2, so the array needs at least three elements. Alpha is dropped and set
	 * to opaque, and the conversion truncates: 0.5·255 = 127.5 becomes 127.
	 */
	internal fun FloatArrayToColorInt(array: FloatArray): Int {
		return Color.rgb((array[0]*255).toInt(),
				(array[1]*255).toInt(),
				(array[2]*255).toInt()
		);
	}

	/**
	 * Packs the given values without range checks or scaling.
	 */
	internal fun RGBAToFloatArray(r: Float, g: Float, b: Float, a: Float): FloatArray {
		return floatArrayOf(r, g, b, a)
	}
}
