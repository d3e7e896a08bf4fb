package rs.lib.mp.pixi

import rs.lib.mp.task.CompositeTask

/**
 * Loads a texture; [texture] is set once it is loaded (or given beforehand to be loaded into). The settings are
 * read when the load starts.
 */
abstract class TextureLoadTask : CompositeTask() {
    /**
     * Makes a task that loads the same texture again.
     */
    abstract class Factory {
        abstract fun create(): TextureLoadTask
    }

    var texture: Texture? = null
    @JvmField
    protected var priority = 0
    @JvmField
    protected var quality = -1
    @JvmField
    protected var smoothing = false
    /**
     * -1 leaves the loaded texture's level as it was.
     */
    @JvmField
    protected var scaleLevel = -1
    private var flags = 0

    /**
     * Throws, naming the task, when no texture was given or loaded.
     */
    fun requireTexture(): Texture = texture ?: error("texture missing, task=${getName()}")

    fun setPriority(value: Int) {
        priority = value
    }

    /**
     * The largest side the texture needs, in pixels; -1 for its full size.
     */
    fun setQuality(value: Int) {
        quality = value
    }

    fun setSmoothing(value: Boolean) {
        smoothing = value
    }

    /**
     * The density level ([PixiDensity]) the art was drawn for.
     */
    fun setScaleLevel(value: Int) {
        scaleLevel = value
    }

    fun getFlags(): Int = flags

    fun setFlags(value: Int) {
        flags = value
    }
}
