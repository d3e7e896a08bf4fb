package widget

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiImage

/**
 * The pressure trend's arrow: [image] centred on the arrow's origin, so the arrow turns about its middle.
 */
class PressureArrow(val image: PixiImage) : DisplayObjectContainer() {
    init {
        name = "pressure-arrow"
        // The offsets use the image size at construction; a later size change does not recentre
        // it.
        image.setX(-image.getWidth() / 2)
        image.setY(-image.getHeight() / 2)
        addChild(image)
    }

    override fun getWidth(): Float = image.getWidth()

    override fun getHeight(): Float = image.getHeight()
}
