/*
 * Hosts the main screen: a frame holding the main controller's GL surface, with a menu button in
 * its top end corner. The controllers are made in onCreate, before onCreateView adds the surface,
 * and are disposed in onDestroy. onResume and onPause unpause and pause the main controller.
 * Tapping the button marks it activated and opens the overflow menu, and onOverflowMenuDismissed
 * clears the mark. The open methods hand URLs or intents to UrlLauncher, which starts the app that
 * handles them or shows an error toast when none does.
 */
package app.ui

import android.app.Dialog
import android.app.WallpaperManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import browser.UrlLauncher
import i18n.LocalizedStrings
import main.MainController

/**
 * The main screen: the GL surface with the overflow menu button over it. The screens that are not
 * part of this program open in the apps that handle them.
 */
class MainFragment : Fragment() {
    lateinit var mainController: MainController
        private set
    lateinit var testController: DebugTestController
        private set
    lateinit var overflowMenuController: OverflowMenuController
        private set
    val fiveStarTrick = FiveStarTrick(this)
    private val landscapeController = LandscapeController()
    private val navigator = Navigator()
    private var menuButton: View? = null

    /** The dialog shown from a menu, closed by [closeMenus]. */
    var menuDialog: Dialog? = null

    /**
     * This is the lifecycle state's ordinal, so a larger number means further along: DESTROYED is
     * 0 and RESUMED is 4.
     */
    val fragmentState: Int
        get() = lifecycle.currentState.ordinal

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainController = MainController(this)
        testController = DebugTestController(this)
        overflowMenuController = OverflowMenuController(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(requireContext())
        root.addView(mainController.glSurface)
        val button = TextView(requireContext())
        button.text = "\u22ee"
        button.textSize = 28f
        button.setPadding(32, 8, 32, 8)
        button.contentDescription = LocalizedStrings.get("Menu")
        button.setOnClickListener {
            it.isActivated = true
            overflowMenuController.open()
        }
        root.addView(button, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        menuButton = button
        return root
    }

    override fun onResume() {
        super.onResume()
        mainController.setPaused(false)
    }

    override fun onPause() {
        // Pauses the main controller before the base call, the reverse of onResume, which unpauses
        // it after the base call.
        mainController.setPaused(true)
        super.onPause()
    }

    override fun onDestroyView() {
        // If the menu is dismissed after the view is gone, there is then no button left to clear.
        menuButton = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        overflowMenuController.dispose()
        mainController.dispose()
        super.onDestroy()
    }

    fun onOverflowMenuDismissed() {
        menuButton?.isActivated = false
    }

    fun closeMenus() {
        menuDialog?.dismiss()
        menuDialog = null
    }

    fun getLandscapeController(): LandscapeController = landscapeController

    fun getNavigator(): Navigator = navigator

    fun openLocationSearch() {
        UrlLauncher.openUrl("${mainController.site}/search")
    }

    fun openWeather() {
        // Without a resolved id, the page gets "#home". Uri.encode turns that into
        // location_id=%23home, so the '#' is not read as the start of a URL fragment.
        val id = mainController.getLocationModel().getLocation().mainResolvedId ?: "#home"
        UrlLauncher.openUrl("${mainController.site}/weather?location_id=" + Uri.encode(id))
    }

    fun openSettings() {
        // Opens this app's page in the system app settings, addressed by a package: URI built from
        // its own package name.
        UrlLauncher.start(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().packageName, null)))
    }

    fun openHelp() {
        UrlLauncher.openUrl("${mainController.site}/help")
    }

    fun openRateApp() {
        UrlLauncher.openUrl("market://details?id=" + requireContext().packageName)
    }

    fun openWallpaper() {
        UrlLauncher.start(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER))
    }

    fun share() {
        val send = Intent(Intent.ACTION_SEND)
        send.type = "text/plain"
        send.putExtra(Intent.EXTRA_TEXT, "${mainController.site}/")
        // The chooser lets the user pick the app that sends the site's address as plain text.
        UrlLauncher.start(Intent.createChooser(send, LocalizedStrings.get("Share")))
    }
}
