package graphics

/**
 * Decoded image in memory: width x height ARGB pixels, row by row. release() frees the pixels;
 * a released bitmap must not be used again.
 */
class RsBitmap(private val width: Int, private val height: Int, pixels: IntArray) {
    private var pixels: IntArray? = pixels

    fun getWidth(): Int = width

    fun getHeight(): Int = height

    fun isReleased(): Boolean = pixels == null

    fun release() {
        // Calling this more than once has the same effect as calling it once.
        pixels = null
    }
}
