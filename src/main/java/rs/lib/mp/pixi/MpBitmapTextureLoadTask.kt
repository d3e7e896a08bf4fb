package rs.lib.mp.pixi

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import core.Platform
import resource.PathResourceLocator
import resource.ResourceLocator
import rs.lib.mp.RsError

/**
 * Decodes a PNG or JPEG with the platform's BitmapFactory on the worker thread, then makes the texture from it on
 * the renderer's GL thread and finishes there. A disposed renderer cancels the load.
 */
class MpBitmapTextureLoadTask(
    private val renderer: MpPixiRenderer,
    private val locator: ResourceLocator,
    texture: Texture?,
) : TextureLoadTask() {
    constructor(renderer: MpPixiRenderer, path: String, texture: Texture?) :
        this(renderer, PathResourceLocator(path), texture)

    init {
        this.texture = texture
        setName("MpBitmapTextureLoadTask, $locator")
    }

    override fun doStart() {
        // A renderer already disposed cancels the task before any decode starts.
        if (renderer.isDisposed()) {
            cancel()
            return
        }
        Platform.getWorkerThreadController().post {
            var bitmap: Bitmap? = null
            var error: RsError? = null
            try {
                bitmap = decode() ?: throw IllegalArgumentException("not an image")
            } catch (e: Exception) {
                error = RsError("error", "Texture load error", "$locator: $e")
            }
            // Both outcomes go back to the GL thread; on error the bitmap is null.
            renderer.getThread().post { onDecoded(bitmap, error) }
        }
    }

    /**
     * With a quality set, an image larger than it is decoded at a power-of-two fraction of its size that fits.
     */
    private fun decode(): Bitmap? {
        val options = BitmapFactory.Options()
        if (quality > 0) {
            // The first pass reads only the size, no pixels.
            options.inJustDecodeBounds = true
            locator.openStream().use { BitmapFactory.decodeStream(it, null, options) }
            options.inJustDecodeBounds = false
            options.inSampleSize = 1
            // Doubles until the larger side fits. For example, 3000 by 2000 at quality 1024 gives
            // inSampleSize 4 (750 px).
            while (maxOf(options.outWidth, options.outHeight) / options.inSampleSize > quality) options.inSampleSize *= 2
        }
        return locator.openStream().use { BitmapFactory.decodeStream(it, null, options) }
    }

    private fun onDecoded(bitmap: Bitmap?, error: RsError?) {
        // If the task finished or the renderer was disposed meanwhile, the bitmap is dropped.
        if (isFinished() || renderer.isDisposed()) {
            bitmap?.recycle()
            cancel()
            return
        }
        if (bitmap == null) {
            errorFinish(checkNotNull(error))
            return
        }
        val result = texture ?: Texture(renderer.textureAtlas)
        result.width = bitmap.width
        result.height = bitmap.height
        if (scaleLevel != -1) result.level = scaleLevel
        // Only the size is kept from the bitmap.
        bitmap.recycle()
        texture = result
        done()
    }
}
