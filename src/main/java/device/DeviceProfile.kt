package device

import android.content.res.Configuration
import core.AndroidApp

/**
 * What kind of device the app runs on.
 */
object DeviceProfile {
    private val configuration: Configuration
        get() = AndroidApp.getContext().resources.configuration

    /**
     * uiMode also carries night-mode bits, so only the type bits are compared.
     */
    fun isTv(): Boolean = configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * A screen of 600 dp and more on its short side.
     */
    fun isTablet(): Boolean = configuration.smallestScreenWidthDp >= 600

    /**
     * Screen pixels per dp.
     */
    fun getDpScale(): Float = AndroidApp.getContext().resources.displayMetrics.density
}
