/*
 * Draws one textured quad in the display tree: a sub-texture region, an optional four-vertex quad,
 * and four rows of colour multipliers and offsets. Scale follows the texture's baseScale unless
 * ignoreTextureScale is set, so the size setters call super.setScale directly to avoid applying
 * baseScale twice. updateColorTransform merges the parent's composite transform with this object's
 * own and copies the result into the colour arrays, which are read back through
 * getColorMultipliers and getColorOffsets. setSize, setWidth and setHeight write the quad through
 * setVertex, and getVertices stays null until one of them runs.
 */
package rs.lib.mp.pixi

import kotlin.math.abs
import rs.lib.mp.color.ColorUtil

open class PixiImage(
    private var textureRegion: SubTexture?,
    private val ignoreTextureScale: Boolean = false
) : DisplayObjectContainer() {
    private var vertexPositions: FloatArray? = null
    private var proportional = false
    /**
     * Sixteen values, four rows of four; setColorRow overwrites a row from elements 0..3 of a
     * colour transform.
     */
    @JvmField protected var colorMultipliers: FloatArray = floatArrayOf(
        1f, 1f, 1f, 1f,
        1f, 1f, 1f, 1f,
        1f, 1f, 1f, 1f,
        1f, 1f, 1f, 1f,
    )
    /**
     * Same layout as colorMultipliers, filled from elements 4..7 of the transform.
     */
    @JvmField protected var colorOffsets: FloatArray = floatArrayOf(
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f,
        0f, 0f, 0f, 0f,
    )

    // 1 means the mode is taken from the texture level
    private var sourceMode = 1

    @JvmField
    var layer = 0

    init {
        isRenderable = true
        // super.setScale is used because the override would multiply by baseScale a second time;
        // e.g. baseScale 0.5 gives scale 0.5, not 0.25.
        textureRegion?.takeUnless { ignoreTextureScale }?.let { regionValue ->
            super.setScale(regionValue.texture.baseScale)
        }
    }

    fun getResolvedMode(): Int {
        return when (sourceMode) {
            // With no region or texture the level falls back to 1.
            1 -> textureRegion?.texture?.level ?: 1
            else -> sourceMode
        }
    }

    override fun doAdded() {
        // Fails fast when the texture isn't held by its own atlas; return@let leaves only the
        // inner lambda, so a registered texture goes on to super.doAdded.
        textureRegion?.let { region ->
            region.texture.let { baseTexture ->
                if (baseTexture.atlas.contains(baseTexture)) return@let
                val textures = baseTexture.atlas.textures
                // The message lists each atlas texture's name and hash code so they can be
                // compared with the unregistered one.
                val list = StringBuilder()
                for (item in textures) {
                    list
                        .append("texture, name=")
                        .append(item.name)
                        .append(", hash=")
                        .append(item.hashCode())
                        .append("\n")
                }
                throw RuntimeException("texture is not registered, texture.name=${baseTexture.name}, disposed=${baseTexture.disposed}, baseTexture=${baseTexture.hashCode()}\ntextures...\n${list}")
            }
        }
        super.doAdded()
    }

    override fun setHeight(value: Float) {
        // Width is read before the quad is rewritten, and scaleY is reset to 1 afterwards.
        val w = getWidth()
        setVertex(0, 0f, 0f)
        setVertex(1, w, 0f)
        setVertex(2, w, value)
        setVertex(3, 0f, value)
        scaleY = 1.0f
    }

    override fun getHeight(): Float {
        // Scaled height of the region, kept positive by abs when scaleY is negative; 0 without a
        // region.
        return textureRegion?.region?.let { textureValue ->
            abs(scaleY * textureValue.height)
        } ?: 0f
    }

    override fun setWidth(value: Float) {
        val scale = if (this.proportional && value != 0f) {
            value / value
        } else {
            1.0f
        }
        val w = value
        val h = getHeight() * scale
        // Vertex 0 is not written here; a freshly allocated vertex array already holds 0,0 there.
        setVertex(1, w, 0f)
        setVertex(2, w, h)
        setVertex(3, 0f, h)
        scaleX = 1.0f
    }

    override fun getWidth(): Float {
        // Uses getScale() rather than scaleX; e.g. region width 64 at scale 0.5 gives 32.
        return textureRegion?.region?.let { textureValue ->
            abs(getScale() * textureValue.width)
        } ?: 0f
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        // An explicit hitRect takes over the whole test.
        if (hitRect != null) return super.hitTest(x, y)
        val x0 = 0f
        val y0 = 0f
        var w = getWidth()
        var h = getHeight()
        // With a texture the unscaled region size is used
        textureRegion?.let {
            val rect = it.region!!
            w = rect.width
            h = rect.height
        }
        // Bounds are exclusive: with a 100x50 region, (100, 10) and (0, 10) both miss while (50,
        // 10) hits.
        return x > x0 && x < x0 + w && y > y0 && y < y0 + h
    }

    fun setTextureRegion(value: SubTexture?) {
        // Only the field changes; the scale set from the old texture's baseScale is kept.
        if (textureRegion == value) return
        textureRegion = value
    }

    fun setColorRow(row: Int, colorTransform: FloatArray) {
        colorMultipliers.let {
            // row selects a block of four, so row 2 writes indices 8..11; colorTransform needs at
            // least eight values.
            val i = row * 4
            it[0 + i] = colorTransform[0]
            it[1 + i] = colorTransform[1]
            it[2 + i] = colorTransform[2]
            it[3 + i] = colorTransform[3]
        }
        colorOffsets.let {
            val i = row * 4
            it[0 + i] = colorTransform[4]
            it[1 + i] = colorTransform[5]
            it[2 + i] = colorTransform[6]
            it[3 + i] = colorTransform[7]
        }
    }

    fun setVertex(index: Int, x: Float, y: Float) {
        if (vertexPositions == null) {
            // Allocated on first use as four x,y pairs for index 0..3; any other index throws
            // ArrayIndexOutOfBoundsException.
            vertexPositions = FloatArray(2 * 4)
        }
        vertexPositions!![0 + index * 2] = x
        vertexPositions!![1 + index * 2] = y
    }

    override fun setSize(w: Float, h: Float) {
        // Corners go (0,0), (w,0), (w,h), (0,h) as vertices 0..3, the same order setWidth and
        // setHeight use.
        setVertex(0, 0f, 0f)
        setVertex(1, w, 0f)
        setVertex(2, w, h)
        setVertex(3, 0f, h)
        // Bypasses the override so baseScale is not applied to the explicit size.
        super.setScale(1.0f)
    }

    override fun setScale(value: Float) {
        if (this.ignoreTextureScale || this.textureRegion == null) {
            super.setScale(value)
        } else {
            // e.g. value 2 with baseScale 0.5 stores 1.
            super.setScale(value * requireTextureRegion().texture.baseScale)
        }
    }

    override fun updateColorTransform() {
        val parentColor = parent?.compositeColorTransform
        // Without a parent transform the own transform is used as is and no composite is kept.
        var colorEffective = parentColor ?: colorTransform
        if (parentColor != null) {
            if (colorTransform == null) {
                compositeColorTransform = null
            } else {
                if (compositeColorTransform == null) {
                    // The composite array is created once and reused as the output of combine.
                    compositeColorTransform = ColorUtil.createTransform()
                }
                colorEffective = ColorUtil.combine(colorTransform, parentColor, compositeColorTransform)
            }
        } else {
            compositeColorTransform = null
        }
        // Marked valid even when there is no transform to copy.
        isColorTransformInvalid = false
        if (colorEffective == null) return
        // All four rows receive the same values.
        setColorRow(0, colorEffective);
        setColorRow(1, colorEffective);
        setColorRow(2, colorEffective);
        setColorRow(3, colorEffective);
    }

    fun getColorOffsets(): FloatArray {
        return colorOffsets
    }

    fun getColorMultipliers(): FloatArray {
        return colorMultipliers
    }

    fun requireTextureRegion(): SubTexture {
        // Throws IllegalStateException when no region is set.
        return this.textureRegion ?: throw IllegalStateException("Required value was null.")
    }

    override fun getScale(): Float {
        return super.getScale()
    }

    fun getVertices(): FloatArray? {
        return vertexPositions
    }

    fun hasActiveTexture(): Boolean {
        // False when the region or texture is missing, or the texture is not ready.
        return this.textureRegion?.texture?.isReady() == true
    }

    fun setSourceMode(sourceMode: Int) {
        this.sourceMode = sourceMode
    }

    fun updateTextureRegion(value: SubTexture) {
        setTextureRegion(value)
    }

    override fun wantHitTest(): Boolean {
        return true
    }


    companion object
}
