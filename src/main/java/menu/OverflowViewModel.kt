/*
 * Holds the flags that decide which rows the overflow menu shows. The controller calls the setters
 * first, and then update() builds the list in a fixed order. The setters only store their values,
 * so the rows change only on the next update(). Some rows depend on more than these flags: the
 * licence, the remote config and the debug flag are read while update() runs. Labels are looked up
 * at that same time.
 */
package menu

import androidx.lifecycle.ViewModel
import core.DebugFlags
import i18n.LocalizedStrings
import surprise.SurpriseRepository
import yo.lib.mp.model.YoModel

/**
 * The overflow menu's items, built by [update] from the state the controller sets.
 */
class OverflowViewModel : ViewModel() {
    var items: List<MenuItem> = emptyList()
        private set
    private val surpriseRepository = SurpriseRepository()
    private var videoCaptureAllowed = false
    private var radarAvailable = false
    var controllerState = 0
        private set
    var fragmentState = 0
        private set
    var orientation = 0
        private set

    fun getSurpriseRepository(): SurpriseRepository = surpriseRepository

    fun setVideoCaptureAllowed(value: Boolean) {
        videoCaptureAllowed = value
    }

    fun setRadarAvailable(value: Boolean) {
        radarAvailable = value
    }

    fun setControllerState(value: Int) {
        controllerState = value
    }

    fun setFragmentState(value: Int) {
        fragmentState = value
    }

    fun setOrientation(value: Int) {
        orientation = value
    }

    /**
     * Builds a whole new list each time. For example, with radar and video capture off and a free
     * licence, the list starts with location_search, and buy_unlimited comes right after rate.
     */
    fun update() {
        val list = ArrayList<MenuItem>()
        // Labels are looked up when the list is built, so a change of language only shows after
        // another update().
        fun add(id: String, label: String) = list.add(MenuItem(id, LocalizedStrings.get(label)))
        if (radarAvailable) {
            add("radar", "Radar")
        }
        add("location_search", "Find location")
        add("weather", "Weather")
        add("landscape", "Landscapes")
        add("chat", "Chat")
        if (videoCaptureAllowed) {
            add("video_capture", "Record video")
        }
        add("wallpaper", "Wallpaper")
        add("share", "Share")
        add("rate", "Rate the app")
        if (YoModel.licenseManager.isFree()) {
            add("buy_unlimited", "Unlimited")
        }
        // The News row appears whenever getString gives a non-null value for this key.
        if (YoModel.remoteConfig.getString("overflow_notification_url") != null) {
            add("notification", "News")
        }
        add("update_weather", "Update weather")
        add("settings", "Settings")
        add("help", "Help")
        if (DebugFlags.enabled) {
            add("store_shots", "Store shots")
            add("test", "Test")
            add("debug", "Debug")
        }
        // Replaces the list instead of changing it, so a caller still holding the previous list
        // sees it unchanged.
        items = list
    }
}
