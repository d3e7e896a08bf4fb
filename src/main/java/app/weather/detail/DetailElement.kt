/*
 * Base class for detail rows: attach sets the inspector before initialize and update so
 * subclasses' lazy views can read it, then adds the view to the parent; detach releases and
 * removes the view, reporting an error if it has no parent.
 */
package app.weather.detail

import errors.ErrorReporter
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class DetailElement {
    var attached = false
        private set

    protected lateinit var inspector: DetailInspector

    abstract fun initialize()
    abstract fun update()
    abstract val view: DisplayObject
    abstract fun release()

    fun attach(inspector: DetailInspector, parent: DisplayObjectContainer) {
        attached = true
        this.inspector = inspector
        initialize()
        update()
        parent.addChild(this.view)
    }

    fun detach() {
        // Runs even if the element was never attached.
        release()
        if (!attached) return
        attached = false
        val c = view
        val parent = c.parent
        if (parent != null) {
            parent.removeChild(c)
        } else {
            ErrorReporter.setExtra("this", "" + this)
            ErrorReporter.report(NullPointerException("parent is null"))
        }
    }

    open fun refresh() {}
}
