package sky

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A part of the [Sky], as large as it. Its content is visible while it is on the stage; [invalidate] lays it out
 * again on the next frame.
 */
open class SkyPart(private val sky: Sky) : DisplayObjectContainer() {
    /**
     * Starts invalid, so the first update lays the part out.
     */
    private var invalid = true

    init {
        isUpdateEnabled = true
    }

    fun getSky(): Sky = sky

    override fun getWidth(): Float = sky.getWidth()

    override fun getHeight(): Float = sky.getHeight()

    fun invalidate() {
        invalid = true
    }

    override fun doUpdateTransform() {
        // doLayout runs at most once per invalidate, however many frames pass.
        if (!invalid) return
        invalid = false
        doLayout()
    }

    override fun doStageAdded() {
        doContentVisible(true)
    }

    override fun doStageRemoved() {
        doContentVisible(false)
    }

    protected open fun doContentVisible(visible: Boolean) {
    }

    protected open fun doLayout() {
    }
}
