package input

import android.view.ViewConfiguration
import core.AndroidApp

/**
 * A pointer counts as dragged once it moves farther than the platform's touch slop, in pixels.
 */
object DragConfig {
    /**
     * Read once on first use, which needs the app context by then; later changes are not seen.
     */
    private val touchSlop: Float by lazy {
        ViewConfiguration.get(AndroidApp.getContext()).scaledTouchSlop.toFloat()
    }

    fun getThreshold(): Float = touchSlop
}
