// Stand-in for the OpenGL ES surface and its render thread that MpPixiRenderer drives (a GLSurfaceView with
// its GL thread and the GL draw calls). Nothing is drawn: the "GL thread" is the main Looper, where the
// surface reports its creation and size and ticks frames at a fixed rate while it has a size and is not paused.
package gl

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import rs.lib.mp.thread.ThreadController

class GlSurface(private val callback: Callback) {
    interface Callback {
        fun onSurfaceCreated()

        fun onSurfaceChanged(width: Int, height: Int)

        fun onDrawFrame(timeMs: Long)
    }

    val threadController: ThreadController = ThreadController.main
    private val handler = Handler(Looper.getMainLooper())
    private var created = false
    private var running = false
    private var paused = false

    private val frame = object : Runnable {
        override fun run() {
            if (!running) return
            handler.postDelayed(this, FRAME_MS)
            callback.onDrawFrame(SystemClock.uptimeMillis())
        }
    }

    /**
     * The surface got a size: the first time it is created, then every change is reported and frames tick.
     */
    fun setSize(width: Int, height: Int) {
        threadController.post {
            if (!created) {
                created = true
                callback.onSurfaceCreated()
            }
            callback.onSurfaceChanged(width, height)
            tick()
        }
    }

    private fun tick() {
        if (running || paused || !created) return
        running = true
        handler.post(frame)
    }

    /** No frame ticks until [resume], as a GL surface view's render thread pauses with its activity. */
    fun pause() {
        paused = true
        release()
    }

    /**
     * Resume only restarts the frames here. A GLSurfaceView that loses its EGL context on pause
     * calls onSurfaceCreated again.
     */
    fun resume() {
        paused = false
        tick()
    }

    fun release() {
        running = false
        handler.removeCallbacks(frame)
    }

    companion object {
        const val FRAME_MS = 16L
    }
}
