/*
 * Shared helpers for the UI tests. MainScreen starts MainActivity through Robolectric, exposes its
 * first fragment, and taps the overflow menu button, popup rows and looper. Top-level functions
 * read the started-activity queue, the latest alert dialog, and log lines under the "app" tag.
 * ui() waits until the program has put a UiRoot on the GL stage and returns it.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
import android.widget.PopupWindow
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.runUntil
import ui.UiRoot
import yo.activity.MainActivity
import yo.app.R

/** MainActivity started in Robolectric, and the taps the tests make on it. */
class MainScreen(intent: Intent? = null) {
    /**
     * setup() takes the activity through create, start and resume before any test touches it.
     */
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    /**
     * The first fragment is cast to MainFragment; a different fragment in that slot makes
     * construction throw.
     */
    val fragment = activity.supportFragmentManager.fragments[0] as MainFragment

    /** Taps the menu button over the GL surface. */
    fun openMenu(): PopupWindow {
        (fragment.requireView() as ViewGroup).getChildAt(1).performClick()
        // Throws if tapping the button showed no popup.
        return popup()!!
    }

    /**
     * The latest popup the app created, which may already be dismissed; tests check isShowing on
     * it.
     */
    fun popup(): PopupWindow? = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    fun menuList(): ListView = popup()!!.contentView.findViewById(R.id.overflow_menu_list)

    fun clickItem(id: String) {
        // The row index in the view model is used as the list position; check fails with "no item
        // <id>" when the item is not offered.
        val index = fragment.overflowMenuController.viewModel.items.indexOfFirst { it.id == id }
        check(index >= 0) { "no item $id" }
        menuList().performItemClick(null, index, index.toLong())
        // Idles the looper so work posted by the click runs before the caller asserts.
        idle()
    }

    fun idle() = ShadowLooper.idleMainLooper()
}

/** The activity started last (Robolectric hands them back newest first). */
fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

fun clickDialogItem(dialog: AlertDialog, index: Int) {
    dialog.listView.performItemClick(null, index, index.toLong())
    // Idles the looper so the work posted by the dialog row click runs before the caller asserts.
    ShadowLooper.idleMainLooper()
}

/**
 * True when any message logged under the "app" tag contains text as a substring.
 */
fun logged(text: String): Boolean = ShadowLog.getLogsForTag("app").any { it.msg.contains(text) }

/** The main window's UI on the stage, once the program has built it. */
fun MainScreen.ui(): UiRoot {
    val renderer = fragment.mainController.glSurface.renderer
    // Spins the renderer until a UiRoot is among the stage's children, so requireStage below
    // cannot fail.
    runUntil { renderer.stage?.children?.any { it is UiRoot } == true }
    return renderer.requireStage().children.first { it is UiRoot } as UiRoot
}
