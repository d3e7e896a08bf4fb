package ui.surface

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build

import main.MainController

import yo.lib.gl.stage.YoGLSurfaceView

@SuppressLint("ViewConstructor")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class AppSurfaceView(app: MainController) : YoGLSurfaceView(app.surfaceContext()) {

    /**
     * Deliberately does nothing when the GL surface is created.
     */
    override fun doGlSurfaceCreated() {
        // nop
    }
}
