package zb

import rs.lib.mp.gl.display.VectorSource
import rs.lib.mp.pixi.PixiRenderTarget

/**
 * Makes the vector sources of the walking animals: their atlases hold the "walk" and "idle" frames.
 */
object VectorSourceFactory {
    /**
     * Every source gets the same two sequence names, "walk" and "idle".
     */
    fun create(index: Int, atlas: PixiRenderTarget): VectorSource = VectorSource(index, atlas, listOf("walk", "idle"))
}
