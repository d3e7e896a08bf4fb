package ui.surface

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import android.view.MotionEvent
import app.landscape.WeatherStage

import main.MainController
import rs.lib.mp.pixi.PointerEvent

import yo.lib.gl.stage.YoGLSurfaceView

@SuppressLint("ViewConstructor")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class AppSurfaceView(controller: MainController) : YoGLSurfaceView(controller.surfaceContext()) {

    override fun doGlSurfaceCreated() {
        // nop
    }

    /**
     * A touch goes on to the stage as a pointer event, on the stage's thread.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The action, coordinates and time are read from the MotionEvent now, because the
        // framework may reuse that event after this call returns.
        val e = PointerEvent(event.actionMasked, event.x, event.y)
        val time = event.eventTime
        // If the stage is not a WeatherStage, the posted event is dropped.
        renderer.threadController.post { (renderer.stage as? WeatherStage)?.handleRsEvent(e, time) }
        // Returns true for every touch, so the view receives the whole gesture.
        return true
    }
}
