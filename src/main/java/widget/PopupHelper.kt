package widget

import android.widget.PopupWindow

object PopupHelper {
    /**
     * Gives the popup a shadow of the given elevation, in pixels.
     */
    fun setElevation(popup: PopupWindow, elevation: Float) {
        // The value is in pixels; convert dp before calling.
        popup.elevation = elevation
    }
}
