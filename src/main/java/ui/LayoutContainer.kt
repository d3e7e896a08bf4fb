package ui

import layout.HorizontalLayout
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A container laid out by [doLayout] on the next frame after [invalidate], or at once by [validate]. With a
 * [layout] its children are placed by it. Its size is the one set, else the one its layout measured.
 */
open class LayoutContainer(val layout: HorizontalLayout? = null) : DisplayObjectContainer() {
    private var explicitWidth = Float.NaN
    private var explicitHeight = Float.NaN
    private var measuredWidth = 0f
    private var measuredHeight = 0f
    /**
     * Starts invalid, so the first size read runs the layout.
     */
    private var invalid = true

    init {
        isUpdateEnabled = true
    }

    fun invalidate() {
        invalid = true
    }

    fun validate() {
        if (!invalid) return
        // Cleared before doLayout, so a size read inside it does not lay out again.
        invalid = false
        doLayout()
    }

    protected open fun doLayout() {
        // Without a layout the measured size stays as set; subclasses set it through
        // setMeasuredSize.
        val size = layout?.apply(children) ?: return
        setMeasuredSize(size.x, size.y)
    }

    protected fun setMeasuredSize(width: Float, height: Float) {
        measuredWidth = width
        measuredHeight = height
    }

    override fun doUpdateTransform() {
        validate()
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidate()
    }

    override fun getWidth(): Float {
        // A set width wins and needs no layout.
        if (!explicitWidth.isNaN()) return explicitWidth
        validate()
        return measuredWidth
    }

    override fun setWidth(value: Float) {
        // NaN never equals NaN, so setWidth(NaN) always invalidates; NaN brings back the measured
        // width.
        if (explicitWidth == value) return
        explicitWidth = value
        invalidate()
    }

    override fun getHeight(): Float {
        if (!explicitHeight.isNaN()) return explicitHeight
        validate()
        return measuredHeight
    }

    override fun setHeight(value: Float) {
        if (explicitHeight == value) return
        explicitHeight = value
        invalidate()
    }
}
