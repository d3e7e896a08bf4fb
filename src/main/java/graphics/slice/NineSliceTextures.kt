/*
 * Cuts one sub-texture into a 3×3 grid of sub-textures for nine-slice drawing. The grid rectangle
 * marks the centre cell: its x and y give the left and top border sizes, and its width and height
 * give the centre size. The right and bottom borders take whatever width and height of the region
 * is left over. The constructor does all the work, and each piece is a rectangle on the same
 * source texture.
 */
package graphics.slice

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SubTexture

/**
 * Splits one graphics item into 9
 */
class NineSliceTextures(subTexture: SubTexture, grid: Rectangle) {
    val subTexture: SubTexture
    private var grid: Rectangle
    val middleCenter: SubTexture
    val topLeft: SubTexture
    val topRight: SubTexture
    val middleRight: SubTexture
    val topCenter: SubTexture
    val scaledGrid: Rectangle
    val bottomCenter: SubTexture
    val middleLeft: SubTexture
    val bottomLeft: SubTexture
    val bottomRight: SubTexture

    init {
        this.subTexture = subTexture
        this.grid = grid
        // A new Rectangle is built, so the caller's grid is never changed by the scaling below.
        scaledGrid = Rectangle(grid.x, grid.y, grid.width, grid.height)
        this.grid = scaledGrid
        // The grid is divided by the texture's pixelRatio before it is mixed with region
        // coordinates: with ratio 2, a grid of (20, 10, 60, 30) becomes (10, 5, 30, 15).
        val pixelsToStageRatio = subTexture.texture.pixelRatio
        scaledGrid.x = scaledGrid.x / pixelsToStageRatio
        scaledGrid.y = scaledGrid.y / pixelsToStageRatio
        scaledGrid.width = scaledGrid.width / pixelsToStageRatio
        scaledGrid.height = scaledGrid.height / pixelsToStageRatio
        val r = subTexture.region
        val source = subTexture.texture
        val x0 = r.x
        val y0 = r.y
        val w = r.width
        val h = r.height
        val gx0 = scaledGrid.x
        val gy0 = scaledGrid.y
        val gw = scaledGrid.width
        val gh = scaledGrid.height
        // Right-border width is what remains after the left border and the centre: with w = 100,
        // gx0 = 10 and gw = 30, e = 60.
        val e = w - (gx0 + gw)
        val s = h - (gy0 + gh)
        // Every piece is offset by the region origin (x0, y0); column widths gx0, gw, e sum to w
        // and row heights gy0, gh, s sum to h.
        topLeft = SubTexture(source, Rectangle(x0, y0, gx0, gy0))
        topCenter = SubTexture(source, Rectangle(x0 + gx0, y0, gw, gy0))
        topRight = SubTexture(source, Rectangle(x0 + gx0 + gw, y0, e, gy0))
        middleLeft = SubTexture(source, Rectangle(x0, y0 + gy0, gx0, gh))
        middleCenter = SubTexture(source, Rectangle(x0 + gx0, y0 + gy0, gw, gh))
        middleRight = SubTexture(source, Rectangle(x0 + gx0 + gw, y0 + gy0, e, gh))
        bottomLeft = SubTexture(source, Rectangle(x0, y0 + gy0 + gh, gx0, s))
        bottomCenter = SubTexture(source, Rectangle(x0 + gx0, y0 + gy0 + gh, gw, s))
        bottomRight = SubTexture(source, Rectangle(x0 + gx0 + gw, y0 + gy0 + gh, e, s))
    }
}
