/*
 * Picks the atlas for the display density level and loads it as the only child task. Level 5
 * reuses the level 4 atlas with an upscaling factor, so scale holds the level that was actually
 * loaded. atlas stays null until the load succeeds, and a cancelled load marks this composite
 * cancelled.
 */
package app.landscape

import device.DisplayInfo
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiDensity
import rs.lib.mp.pixi.PixiRenderTarget
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent

class AtlasTextureTask(private val renderer: MpPixiRenderer) : CompositeTask() {
    lateinit var atlasTask: TextureAtlasLoadTask
        private set
    /**
     * Density level of the loaded atlas; it is 0 until doInit runs.
     */
    var scale = 0
    val atlas: PixiRenderTarget?
        get() = if (!atlasTask.isSuccess()) null else atlasTask.getAtlas()

    override fun doInit() {
        var scale = DisplayInfo.getDensityLevel()
        var firstScale = 1f
        if (scale == 5) {
            // Level 5 uses the level 4 atlas, scaled up
            firstScale = PixiDensity.getScale(5) / PixiDensity.getScale(4)
            scale = 4
        }
        this.scale = scale
        atlasTask = TextureAtlasLoadTask(renderer, AtlasSource.getPath(scale), AtlasSource.getOptions(scale), 2)
        atlasTask.setSmoothing(true)
        atlasTask.scale = firstScale
        // Gets 512 times the density scale; for example, a factor of 2.0 gives 1024.
        atlasTask.quality = scaledSize(scale)
        add(atlasTask)
    }

    private fun scaledSize(i: Int): Int {
        var v = 512
        v = (v * PixiDensity.getScale(i)).toInt()
        return v
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (atlasTask.isCancelled()) {
            // Passes a cancelled atlas load on, so this task reads as cancelled as well.
            setCancelled(true)
        }
    }

    fun release() {
    }
}
