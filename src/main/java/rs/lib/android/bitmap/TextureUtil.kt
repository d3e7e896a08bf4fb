package rs.lib.android.bitmap

import android.graphics.Bitmap
import graphics.RsBitmap

object TextureUtil {
    /**
     * Copies the pixels of an Android bitmap into a new RsBitmap, each colour channel multiplied by
     * the matching channel of tintColor (0xffffff keeps the colours). key names the bitmap in errors.
     */
    @JvmStatic
    fun toRsBitmap(bitmap: Bitmap, key: String, tintColor: Int): RsBitmap {
        // A recycled bitmap's pixels can no longer be read, so fail early and name the key.
        require(!bitmap.isRecycled) { "bitmap recycled, key=$key" }
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // A white tint skips the loop. The tint's alpha byte is never used.
        if (tintColor and 0xffffff != 0xffffff) {
            val r = tintColor shr 16 and 0xff
            val g = tintColor shr 8 and 0xff
            val b = tintColor and 0xff
            for (i in pixels.indices) {
                val p = pixels[i]
                // Example: channel 200 with tint 128 gives 200*128/255 = 100. The pixel's alpha is
                // kept.
                pixels[i] = (p and -0x1000000) or ((p shr 16 and 0xff) * r / 255 shl 16) or
                    ((p shr 8 and 0xff) * g / 255 shl 8) or ((p and 0xff) * b / 255)
            }
        }
        return RsBitmap(width, height, pixels)
    }
}
