package rs.lib.mp.pixi

import android.graphics.BitmapFactory
import graphics.RsBitmap
import rs.lib.android.bitmap.TextureUtil

object BitmapDecoder {
    /**
     * Decodes PNG or JPEG bytes into an RsBitmap; throws IllegalArgumentException when the bytes
     * are no image it can read.
     */
    @JvmStatic
    fun decode(bytes: ByteArray): RsBitmap {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("undecodable image, ${bytes.size} bytes")
        // The white tint keeps the colours.
        val result = TextureUtil.toRsBitmap(bitmap, "decoded", 0xffffff)
        // The pixels were copied into the RsBitmap, so the Android bitmap can be recycled at once.
        bitmap.recycle()
        return result
    }
}
