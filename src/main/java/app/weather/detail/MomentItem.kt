/*
 * Wraps the model's moment in a MomentView built on first view access, after attach has set the
 * inspector; the lifecycle hooks are empty.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import widget.MomentView

class MomentItem: DetailElement() {
    private val container by lazy {
        MomentView(inspector.model.moment)
    }
    override fun initialize() {
    }

    override fun update() {
    }

    override val view: DisplayObject
        get() = container

    override fun release() {
    }
}
