package rs.lib.mp.pixi

/**
 * A bitmap texture registered in its renderer's atlas. pixelRatio is texture pixels per stage unit, baseScale the
 * scale an image of it starts with, level the density level it was made for.
 */
open class Texture(val atlas: BmpTextureAtlas) {
    var name: String? = null
    var baseScale = 1f
    var pixelRatio = 1f
    var level = 1
    var disposed = false
        private set

    init {
        // The texture registers itself on construction; dispose unregisters it.
        atlas.add(this)
    }

    /**
     * Here only disposal makes it not ready; subclasses may add conditions.
     */
    open fun isReady(): Boolean = !disposed

    open fun dispose() {
        // A repeated dispose does nothing, so atlas.remove runs only once.
        if (disposed) return
        disposed = true
        atlas.remove(this)
    }

    /**
     * In pixels, once the bitmap is loaded.
     */
    var width = 0
    var height = 0
    /**
     * -1 until set.
     */
    var variantIndex = -1
        private set
    var sourcePath: String? = null
        private set

    fun setScale(value: Float) {
        baseScale = value
    }

    fun setVariantIndex(value: Int) {
        variantIndex = value
    }

    fun setSourcePath(value: String?) {
        sourcePath = value
    }

    /**
     * Frees the texture's memory: it leaves the renderer.
     */
    fun release() {
        dispose()
    }

    /**
     * Makes a task that loads this texture again.
     */
    var loadTaskFactory: TextureLoadTask.Factory? = null
        private set

    fun setLoadTaskFactory(value: TextureLoadTask.Factory?) {
        loadTaskFactory = value
    }
}
