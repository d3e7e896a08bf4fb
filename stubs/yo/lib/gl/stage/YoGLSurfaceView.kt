// Stand-in for the GL surface view and its renderer: there is no GL context; the surface counts as
// created when the view is attached to its window, and nothing is drawn on it.
package yo.lib.gl.stage

import android.content.Context
import android.view.View

open class YoGLSurfaceView(context: Context) : View(context) {
    val renderer = Renderer(context.resources.displayMetrics.density)

    class Renderer(dpiScale: Float) {
        val uiManager = UiManager(dpiScale)
    }

    /** [dpiScale] is the screen's density: UI pixels per dp. */
    class UiManager(val dpiScale: Float)

    protected open fun doGlSurfaceCreated() {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        doGlSurfaceCreated()
    }
}
