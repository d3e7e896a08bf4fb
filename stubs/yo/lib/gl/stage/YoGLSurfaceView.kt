// Stand-in for the GL surface view: there is no GL context. Its renderer is the app's MpPixiRenderer over the
// stand-in GlSurface, which makes the stage (the app's WeatherStage) once the view has a size; nothing is drawn.
package yo.lib.gl.stage

import android.content.Context
import android.view.View
import app.landscape.WeatherStage
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage

open class YoGLSurfaceView(context: Context) : View(context) {
    val renderer = Renderer(context.resources.displayMetrics.density)

    class Renderer(dpiScale: Float) : MpPixiRenderer(object : PixiStage.Factory {
        override fun create(renderer: MpPixiRenderer): PixiStage = WeatherStage(renderer)
    }) {
        val uiManager = UiManager(dpiScale)
    }

    /** [dpiScale] is the screen's density: UI pixels per dp. */
    class UiManager(val dpiScale: Float)

    protected open fun doGlSurfaceCreated() {
    }

    /** The activity pauses: the surface ticks no frame until [onResume]. */
    fun onPause() = renderer.surface.pause()

    fun onResume() = renderer.surface.resume()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        doGlSurfaceCreated()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) renderer.surface.setSize(w, h)
    }

    override fun onDetachedFromWindow() {
        renderer.dispose()
        super.onDetachedFromWindow()
    }
}
