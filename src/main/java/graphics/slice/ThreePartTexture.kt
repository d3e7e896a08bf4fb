/*
 * Cuts one sub-texture into start, middle and end pieces, side by side horizontally or stacked
 * vertically. The constructor does all the cutting. sliceSize sets the start piece's length and
 * borderSize sets the middle piece's length. The end piece takes whatever is left of the region
 * along that axis.
 */
package graphics.slice

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SubTexture

class ThreePartTexture(subTexture: SubTexture, sliceSize: Float, borderSize: Float, direction: String = "horizontal") {
    val direction: String
    var sliceSize = 0f
        private set
    private var borderSize = 0f
    var middlePiece: SubTexture? = null
        private set
    val subTexture: SubTexture
    var startPiece: SubTexture? = null
        private set
    var endPiece: SubTexture? = null
        private set
    var endSize = 0f
        private set

    init {
        // Both sizes are divided by the texture's pixelRatio, so callers pass them unscaled and
        // they end up in the same units as the region.
        this.sliceSize = sliceSize / subTexture.texture.pixelRatio
        this.borderSize = borderSize / subTexture.texture.pixelRatio
        this.subTexture = subTexture
        this.direction = direction
        val r = subTexture.region
        val x0 = r.x
        val y0 = r.y
        val w = r.width
        val h = r.height
        val source = subTexture.texture
        // The direction string is compared exactly. Any value other than the two constants leaves
        // all three pieces null and endSize at 0.
        if (direction == HORIZONTAL) {
            startPiece = SubTexture(source, Rectangle(x0, y0, this.sliceSize, h))
            middlePiece = SubTexture(source, Rectangle(x0 + this.sliceSize, y0, this.borderSize, h))
            // With w = 100, sliceSize = 20 and borderSize = 10, endSize is 70 and the end piece
            // starts at x0 + 30.
            endSize = w - (this.sliceSize + this.borderSize)
            endPiece = SubTexture(source, Rectangle(x0 + this.sliceSize + this.borderSize, y0, w - (this.sliceSize + this.borderSize), h))
        } else if (direction == VERTICAL) {
            // Same split as the horizontal case, but along the height, with each piece taking the
            // full width w.
            startPiece = SubTexture(source, Rectangle(x0, y0, w, this.sliceSize))
            middlePiece = SubTexture(source, Rectangle(x0, y0 + this.sliceSize, w, this.borderSize))
            endSize = h - (this.sliceSize + this.borderSize)
            endPiece = SubTexture(source, Rectangle(x0, y0 + this.sliceSize + this.borderSize, w, h - (this.sliceSize + this.borderSize)))
        }
    }

    companion object {
        private const val HORIZONTAL = "horizontal"
        private const val VERTICAL = "vertical"
    }
}
