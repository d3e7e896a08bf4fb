/*
 * Holds one lightning image in a container so scaling and placement apply together.
 */
package lightning

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiImage

class BoltSprite(private val body: PixiImage) : DisplayObjectContainer() {
    init {
        addChild(body)
    }

    fun getBody(): PixiImage {
        return body
    }
}
