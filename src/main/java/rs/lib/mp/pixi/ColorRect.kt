/*
 * A solid-colored rectangle with no texture. Its width and height are measured from its four
 * vertex positions. Its color lives in per-vertex multiplier and offset arrays, with four floats
 * per vertex. Colors can be set one vertex at a time, and updateColorTransform merges the parent's
 * composite color transform with this rect's own and writes the result over all four vertices.
 */
package rs.lib.mp.pixi

import rs.lib.mp.color.ColorUtil

open class ColorRect : PixiImage {

    /**
     * Starts as a 1×1 white rect with no texture.
     */
    constructor() : super(null as SubTexture?) {
        setColor(0xffffff)
        setSize(1f, 1f)
    }

    override fun getHeight(): Float {
        // Vertices are stored as x,y pairs, so the odd slots are y values; using max minus min
        // makes the height independent of vertex order.
        val c = getVertices() ?: throw IllegalStateException("Required value was null.")
        return VertexMath.max(c[1], c[3], c[5], c[7]) - VertexMath.min(c[1], c[3], c[5], c[7])
    }

    override fun setHeight(value: Float) {
        setSize(getWidth(), value)
    }

    override fun getWidth(): Float {
        val c = getVertices() ?: throw IllegalStateException("Required value was null.")
        // The even slots are x values, so the width is the horizontal extent whatever the corner
        // order.
        return VertexMath.max(c[0], c[2], c[4], c[6]) - VertexMath.min(c[0], c[2], c[4], c[6])
    }

    override fun setWidth(value: Float) {
        setSize(value, getHeight())

    }

    fun setVertexTransform(index: Int, ct: FloatArray) {
        // Each vertex owns four consecutive slots, so vertex index 0 to 3 maps to slots 0 to 15.
        // Multipliers are zeroed; the offsets get ct[4], ct[5] and ct[6] in the red, green and
        // blue slots and ct[3] in the alpha slot.
        val i = index * 4
        colorMultipliers[i + 0] = 0f
        colorMultipliers[i + 1] = 0f
        colorMultipliers[i + 2] = 0f
        colorMultipliers[i + 3] = 0f

        colorOffsets[i + 0] = ct[4]
        colorOffsets[i + 1] = ct[5]
        colorOffsets[i + 2] = ct[6]
        colorOffsets[i + 3] = ct[3]
    }

    open fun setVertexRgb(index: Int, color: Int) {
        setVertexRgba(index, color, 1f)
    }

    fun setVertexRgba(index: Int, color: Int, alpha: Float) {
        // Clearing colorTransform means that, while the parent has no composite transform,
        // updateColorTransform returns early and leaves these per-vertex values in place.
        colorTransform = null
        var i = index * 4
        colorMultipliers[i++] = 0f
        colorMultipliers[i++] = 0f
        colorMultipliers[i++] = 0f
        colorMultipliers[i] = 0f
        // offsets hold red, green, blue, alpha
        i = index * 4
        // Each channel is scaled to 0..1; for 0xff8000 the offsets become 1.0, about 0.502 and
        // 0.0.
        colorOffsets[i++] = (color shr 16 and 0xff).toFloat() / 255f
        colorOffsets[i++] = (color shr 8 and 0xff).toFloat() / 255f
        colorOffsets[i++] = (color and 0xff).toFloat() / 255f
        colorOffsets[i] = alpha

    }

    fun setVertexArgb(index: Int, color: Int) {
        colorTransform = null
        var i = index * 4
        colorMultipliers[i++] = 0f
        colorMultipliers[i++] = 0f
        colorMultipliers[i++] = 0f
        colorMultipliers[i] = 0f
        // offsets hold red, green, blue, alpha
        i = index * 4
        colorOffsets[i++] = (color shr 16 and 0xff).toFloat() / 255f
        colorOffsets[i++] = (color shr 8 and 0xff).toFloat() / 255f
        colorOffsets[i++] = (color and 0xff).toFloat() / 255f
        // Alpha comes from the top byte, so 0x80ff0000 gives red 1.0 and alpha about 0.502.
        colorOffsets[i] = (color shr 24 and 0xff).toFloat() / 255f
    }


    override fun updateColorTransform() {
        var parentTransform = parent?.compositeColorTransform
        // With no parent composite, this rect's own transform is applied directly and no composite
        // is kept.
        if (parentTransform == null) {
            parentTransform = colorTransform
            compositeColorTransform = null
        } else if (colorTransform == null) {
            // With a parent composite but no own transform, the parent's is applied as it is.
            compositeColorTransform = null
        } else {
            // The composite array is created once and then reused; combine receives it along with
            // both transforms, and its result is what gets applied below.
            if (compositeColorTransform == null) compositeColorTransform = ColorUtil.createTransform()
            parentTransform = ColorUtil.combine(colorTransform, parentTransform, compositeColorTransform)
        }
        this.isColorTransformInvalid = false
        // A null result leaves the vertex colors as last written, for example by setVertexRgba.
        if (parentTransform == null) return

        setVertexTransform(0, parentTransform)
        setVertexTransform(1, parentTransform)
        setVertexTransform(2, parentTransform)
        setVertexTransform(3, parentTransform)
    }

}
