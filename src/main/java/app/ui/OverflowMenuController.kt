/*
 * Builds and shows the main screen's overflow popup: open() refreshes an OverflowViewModel from
 * the fragment's controllers, inflates a layout with refresh, alarm and surprise buttons plus a
 * list of view-model items, and shows it in a PopupWindow at a top corner. List clicks go through
 * onMenuItemClick, which dispatches on the item id to fragment, controller and analytics actions
 * and then closes the popup; button clicks go through onClick. The popup field is the shared open
 * state: open() refuses to run while it is set, and dismissPopup clears it. A configuration
 * listener closes the popup on orientation change, and dispose unregisters it and drops the
 * capture thread.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders

import menu.MenuItem
import menu.OverflowViewModel

import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController

import tracking.AnalyticsCategory

import yo.activity.ConfigurationChangeEvent
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.ad.AdController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.options.GeneralOptions

import i18n.LocalizedStrings
import core.AppLog
import core.Platform
import analytics.Analytics
import errors.ErrorReporter
import browser.UrlLauncher
import time.TimeUtil
import store.BuyUnlimited
import widget.PopupHelper

/**
 * Lint suppression covers the Gravity.LEFT and Gravity.RIGHT used in open(), where the side is
 * chosen from LocalizedStrings.isRtl instead of START and END.
 */
@SuppressLint("RtlHardcoded")
class OverflowMenuController(val fragment: MainFragment) : View.OnClickListener {
    /**
     * Registered in init only when the host is a MainActivity; dispose removes it under the same
     * check.
     */
    private val configListener: EventListener<ConfigurationChangeEvent?>
    /**
     * Assigned in init; its items list is indexed directly by list position in onMenuItemClick, so
     * the adapter in open() is built from the same list.
     */
    val viewModel: OverflowViewModel

    /**
     * Starts as ThreadController.main; video capture start is posted to it instead of running
     * inside the click handler.
     */
    private var captureThread: ThreadController? = ThreadController.main
    /**
     * Last seen Configuration orientation; it is 0 until the first ConfigurationChangeEvent, so
     * the first event carrying a defined orientation counts as a change.
     */
    private var orientation = 0
    /**
     * Set only after showAtLocation succeeds and cleared by dismissPopup; open() treats a non-null
     * value as a menu that is already open.
     */
    private var popup: PopupWindow? = null
    /**
     * Both helpers receive this before the init block at the end of the class runs, so viewModel
     * and configListener are still unassigned while their constructors execute.
     */
    private val debugHelper = DebugHelper(this)
    private val surpriseHelper = SurpriseMenuController(this)
    /**
     * requireActivity throws IllegalStateException when the fragment is detached, so construction
     * and every use of this property need an attached fragment.
     */
    val hostActivity: Activity
        get() = fragment.requireActivity()

    /**
     * Dismissing fires the popup's dismiss listener, which leads back here through
     * onPopupDismissed; the fragment is notified on every call, even when popup was already null.
     */
    private fun dismissPopup() {
        popup?.dismiss()
        popup = null
        fragment.onOverflowMenuDismissed()
    }

    /**
     * Because hostActivity requires an attached fragment, this must run before the fragment
     * detaches.
     */
    fun dispose() {
        hostActivity.takeIf { it is MainActivity }?.let {
            it as MainActivity
            it.onConfigurationChange.remove(configListener)
        }

        captureThread = null
    }

    /**
     * The adapter position is passed straight through as an index into viewModel.items.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        onMenuItemClick(position)
    }

    /**
     * Dispatches on the item id through a chain of independent ifs; the ids are distinct literals,
     * so at most one branch runs, and every path ends in dismissPopup except the early returns for
     * type 1 and for rate with five_star_trick off.
     */
    private fun onMenuItemClick(index: Int) {
        val item: MenuItem = viewModel.items[index]
        // Type 1 items are inert: the click does nothing and the popup stays open.
        if (item.type == 1) {
            return
        }
        val code = item.id
        val main = fragment.mainController
        if (code == "radar") {
            Analytics.logEvent("radar_menu_action", null)
            fragment.mainController.radarController.openRadar()
        }
        if (code == "store_shots") {
            main.storeShotsController.open()
        }
        if (code == "video_capture") {
            // Nothing is posted while captureThread is null, and dispose() sets it to null.
            captureThread?.post { main.videoCaptureController.start() }
        }
        if (code == "chat") {
            openChat()
        }
        if (code == "location_search") {
            fragment.openLocationSearch()
        }
        if (code == "weather") {
            fragment.openWeather()
        }
        if (code == "landscape") {
            Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, hashMapOf("name" to "menu_open_landscape"))
            Analytics.logEvent("landscape_menu_action", null)
            fragment.getLandscapeController().openOrganizer()
        }
        if (code == "settings") {
            fragment.openSettings()
        }
        if (code == "help") {
            fragment.openHelp()
        }
        if (code == "rate") {
            Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, hashMapOf("name" to "menu_rate"))
            // The click time is recorded in GMT before either rate path runs.
            GeneralOptions.setRateClickedGmt(TimeUtil.currentGmt())
            val remoteConfig = YoModel.remoteConfig
            // With five_star_trick off the rate page opens and the method returns before
            // dismissPopup, so the popup stays open; with it on, fiveStarTrick starts and the
            // popup then closes.
            if (!remoteConfig.getBoolean("five_star_trick")) {
                fragment.openRateApp()
                return
            }
            fragment.fiveStarTrick.start()
        }
        if (code == "update_weather") {
            updateWeather()
        }
        if (code == "share") {
            shareApp()
        }
        if (code == "wallpaper") {
            Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, hashMapOf("name" to "menu_open_wallpaper"))
            fragment.openWallpaper()
        }
        if (code == "buy_unlimited") {
            // Sale mode opens the sale screen without logging; otherwise the click is logged with
            // the item label, or an empty string when the label is null.
            if (YoModel.licenseManager.isSaleMode) {
                BuyUnlimited.showSale(fragment.requireActivity(), false)
            } else {
                Analytics.logEvent("menu_buy_unlimited_click", hashMapOf("label" to (item.label ?: "")))
                BuyUnlimited.show(fragment.requireActivity(), 0, 22)
            }
        }
        if (code == "notification") {
            // A null remote URL makes this item do nothing beyond closing the popup; a URL that no
            // activity can handle shows a localized error toast instead of propagating the
            // exception.
            val url = YoModel.remoteConfig.getString("overflow_notification_url")
            if (url != null) {
                val intent = Intent("android.intent.action.VIEW")
                intent.data = Uri.parse(url)
                try {
                    hostActivity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(hostActivity, LocalizedStrings.get("Error"), Toast.LENGTH_SHORT).show()
                }
            }
        }
        if (code == "test") {
            fragment.testController.runAllTests()
        }
        if (code == "debug") {
            debugHelper.show()
        }
        dismissPopup()
    }

    private fun shareApp() {
        Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, hashMapOf("name" to "menu_share"))
        fragment.share()
    }

    /**
     * Reached from both the update_weather list item and the refresh button in onClick.
     */
    private fun updateWeather() {
        AppLog.log("OverflowMenuController.onUpdateWeather()")
        Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, hashMapOf("name" to "menu_update_weather"))
        fragment.mainController.appModel.reloadWeather()
    }

    private fun openChat() {
        val url = chatUrl
        // A null URL means the current location matched none of the mapped city ids; it is
        // reported as an error and nothing is shown to the user.
        if (url == null) {
            ErrorReporter.report(IllegalStateException("chat url is null"))
            return
        }
        UrlLauncher.openUrl(url)
    }

    private val chatUrl: String?
        get() {
            // The main location's resolved id is turned into a city id and passed through
            // stripGnOrNull; a geoId matching none of the three literals, null included, makes the
            // getter return null.
            val id = fragment.mainController.getLocationModel().getLocation().mainResolvedId
            val geoId = LocationId.stripGnOrNull(YoModel.locationManager.resolveCityIdOrNull(id))
            val url: String
            url = if (geoId == "498817") {
                "https://t.me/joinchat/INVITE_CODE_1"
            } else if (geoId == "524901") {
                "https://t.me/joinchat/INVITE_CODE_2"
            } else if (geoId == "703448") {
                "https://t.me/joinchat/INVITE_CODE_3"
            } else {
                return null
            }
            return url
        }

    /**
     * Pushes current landscape, controller, radar, fragment and orientation state into the view
     * model and then calls update(), so the items reflect the screen at the moment open() is
     * called.
     */
    private fun updateViewModel() {
        val main = fragment.mainController
        val landscapeInfo = main.appModel.landscapeModel.stage.landscapeHolder.landscape.info
        // Video capture is offered only when landscape info exists and its manifest type is not
        // picture.
        val isVideoRecordingAllowed = landscapeInfo != null && landscapeInfo.manifest.type != "picture"
        viewModel.setVideoCaptureAllowed(isVideoRecordingAllowed)
        viewModel.setControllerState(main.controllerState)
        viewModel.setRadarAvailable(main.radarController.isAvailable())
        viewModel.setFragmentState(fragment.fragmentState)
        viewModel.setOrientation(fragment.requireActivity().resources.configuration.orientation)
        viewModel.update()
    }

    fun openAlarmSettings() {
        AppLog.log("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.start(hostActivity)
    }

    /**
     * A named companion, so the helper can be called as OverflowMenuController.measureMaxWidth
     * with no instance.
     */
    companion object WidthCalculator {
        /**
         * Calculates maximum width of items in the menu list
         */
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            // This throwaway parent gives getView a parent for inflation; it is never attached to
            // a window.
            val parent = FrameLayout(context)
            var v: View? = null
            var maxWidth = 0
            val n = adapter.count
            for (i in 0 until n) {
                // The previous view goes back in as convertView, so an adapter that recycles views
                // measures every item with one reused view.
                v = adapter.getView(i, v, parent)
                // A spec of 0 is MeasureSpec.UNSPECIFIED, so each view reports its natural width;
                // an empty adapter returns 0.
                v.measure(0, 0)
                val w = v.measuredWidth
                if (w > maxWidth) {
                    maxWidth = w
                }
            }
            return maxWidth
        }
    }

    /**
     * Each header button closes the popup before acting; clicks from any other view id are
     * ignored.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.refresh) {
            dismissPopup()
            updateWeather()
        } else if (view.id == R.id.alarm) {
            dismissPopup()
            openAlarmSettings()
        } else if (view.id == R.id.surprise) {
            dismissPopup()
            surpriseHelper.showSurpriseMenu()
        }
    }

    /**
     * The view model is refreshed first, even when a popup is already open and open() then returns
     * after reporting an error.
     */
    fun open() {
        AppLog.log("OverflowMenuController.open()")
        updateViewModel()
        if (popup != null) {
            ErrorReporter.report(IllegalStateException("Popup menu is already open"))
            return
        }
        Platform.onUserAction()
        val inflater = fragment.layoutInflater
        val layout = inflater.inflate(R.layout.overflow_menu_layout, null)
        val refreshView = layout.findViewById<View>(R.id.refresh)
        refreshView.setOnClickListener(this)
        val alarmView = layout.findViewById<View>(R.id.alarm)
        // GONE hides the alarm button and frees its space when alarm clocks are unsupported.
        alarmView.visibility = if (YoModel.isAlarmClockSupported()) View.VISIBLE else View.GONE
        alarmView.setOnClickListener(this)
        val surpriseView = layout.findViewById<View>(R.id.surprise)
        surpriseView.setOnClickListener(this)
        val listView = layout.findViewById<ListView>(R.id.overflow_menu_list)

        // set list adapter and item listener
        val adapter = SurpriseMenuAdapter(hostActivity, viewModel.items)
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener

        // size the list after its widest item
        val extraBorder = 1.05f
        val maxItemWidth = measureMaxWidth(fragment.requireActivity(), adapter)
        val listParams = listView.layoutParams
        // Example: a widest item of 200 px gives a list width of (200 * 1.05).toInt() = 210.
        listParams.width = (maxItemWidth * extraBorder).toInt()


        // create popup dialog
        val popup = PopupWindow(fragment.activity)
        popup.contentView = layout
        // These fixed sizes are replaced by the WRAP_CONTENT layout mode set below, which sizes
        // the window to its content.
        popup.width = 500
        popup.height = 500
        // Focusable together with outside-touchable and a background lets a back press or an
        // outside tap dismiss the popup, which reaches onPopupDismissed.
        popup.isFocusable = true
        @Suppress("DEPRECATION") val d = fragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect)
        popup.setBackgroundDrawable(d)
        popup.isOutsideTouchable = true

        // popup shadow
        PopupHelper.setElevation(popup, 8f)
        popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popup.setOnDismissListener { onPopupDismissed() }

        // show popup in the top corner, offset by a few density-scaled pixels
        val parent = fragment.requireActivity().findViewById<View>(R.id.main_content)
        // dpiScale comes from the GL renderer's UI manager; a scale of 2 gives an offset of 8 px
        // from both the top edge and the side edge.
        val density = fragment.mainController.glSurface.renderer.uiManager.dpiScale
        val top = (4 * density).toInt()
        popup.animationStyle = R.style.PopupAnimation
        try {
            // LEFT for RTL locales, RIGHT otherwise; both offsets are measured from that corner.
            val gravity = Gravity.TOP or (if (LocalizedStrings.isRtl) Gravity.LEFT else Gravity.RIGHT)
            popup.showAtLocation(parent, gravity, top, top)
        } catch (e: Exception) {
            AppLog.error(e.toString())
            return
        }
        this.popup = popup
        AdController.instance.onOverflowMenuOpen()
    }

    /**
     * Target of the dismiss listener, so dismissals from outside taps or back presses also clear
     * popup and notify the fragment.
     */
    private fun onPopupDismissed() {
        dismissPopup()
    }

    /**
     * Kotlin runs initializers in declaration order, so this block runs after all the property
     * initializers above it.
     */
    init {
        configListener = object : EventListener<ConfigurationChangeEvent?> {
            override fun onEvent(event: ConfigurationChangeEvent?) {
                val prevOrientation = orientation
                // The !! throws NullPointerException on a null event.
                orientation = event!!.configuration.orientation
                if (prevOrientation != orientation) {
                    // if received phone orientation change event, discard popup menu
                    if (popup != null) {
                        dismissPopup()
                    }
                }
            }
        }
        val activity = hostActivity
        if (activity is MainActivity) {
            activity.onConfigurationChange.add(configListener)
        }
        // Scoped to the fragment, so the provider returns the same OverflowViewModel for the
        // fragment's lifetime, across configuration changes.
        viewModel = ViewModelProviders.of(fragment).get(OverflowViewModel::class.java)
    }
}
