/*
 * Shows a dialog of surprise items from the repository and routes the tapped item either to an
 * external link or to the main controller. The dialog and its adapter are built on the first call
 * and kept, and later calls only refresh and reshow them. The repository and main controller are
 * both reached through the host menu controller and its fragment and view model.
 */
package app.ui

import analytics.Analytics
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import core.AppLog
import i18n.LocalizedStrings
import surprise.SurpriseItem
import main.MainController
import surprise.SurpriseRepository
import tracking.AnalyticsCategory

class SurpriseMenuController(private val host: OverflowMenuController) {
    private var surpriseDialog: AlertDialog? = null
    private lateinit var surpriseMenuAdapter: SurpriseMenuAdapter
    private var titles: MutableMap<Int, String> = LinkedHashMap()

    /**
     * Converts a clicked row index into an item id using the list captured when the dialog was
     * built. The index must lie within that list.
     */
    private class SurpriseItemClick(
        private val list: List<SurpriseItem>,
        private val controller: SurpriseMenuController
    ) : (Int) -> Unit {
        override fun invoke(index: Int) {
            val item = list[index]
            controller.onSurpriseItemSelected(item.id)
        }
    }

    fun showSurpriseMenu() {
        val list = getSurpriseRepository().getItems()
        var dialog = surpriseDialog
        // The lateinit adapter is assigned in the same branch that creates the dialog, so the else
        // branch only runs once it is initialized.
        if (dialog == null) {
            surpriseMenuAdapter = SurpriseMenuAdapter(host.hostActivity, list)
            dialog = SurpriseDialog.showSurpriseDialog(host.hostActivity, surpriseMenuAdapter, SurpriseItemClick(list, this))
            surpriseDialog = dialog
        } else {
            // Later calls keep the adapter and click handler built from the first list and only
            // tell the adapter to redraw.
            surpriseMenuAdapter.notifyDataSetChanged()
        }
        dialog.show()
    }

    fun onSurpriseItemSelected(id: String) {
        val analyticsParameters = HashMap<String, String>()
        analyticsParameters.put("name", "menu_surprise")
        // Every selection is logged with the name "menu_surprise" before dispatch, and the
        // fillwords item logs a second event of its own.
        Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, analyticsParameters)
        // Items without a branch of their own are opened as surprises by their id.
        when (id) {
            "snow_globus" -> {
                openPlayStore()
            }
            "fillwords" -> {
                openRedirectLink()
            }
            "amelie" -> {
                // Here and for "fiesta", the id passed is the same one the default branch would
                // pass.
                getMainController().openSurprise("amelie")
            }
            "football" -> {
                getMainController().openFootball()
            }
            "fiesta" -> {
                getMainController().openSurprise("fiesta")
            }
            else -> getMainController().openSurprise(id)
        }
    }

    private fun openRedirectLink() {
        val activity = getMainController().getOwnerActivity()
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://redirect.appmetrica.yandex.com/serve/98731354010690882")
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            android.widget.Toast.makeText(activity, LocalizedStrings.get("Error"), android.widget.Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            AppLog.error(AppLog.stackTraceToString(e))
        }
        // The tap event is logged after the launch attempt, whether or not it succeeded.
        val analyticsParameters = HashMap<String, String>()
        analyticsParameters.put("name", "fillwords_menu_item_tap")
        Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, analyticsParameters)
    }

    private fun openPlayStore() {
        val activity = getMainController().getOwnerActivity()
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.snowglobus.android")
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            android.widget.Toast.makeText(activity, LocalizedStrings.get("Error"), android.widget.Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            AppLog.error(AppLog.stackTraceToString(e))
        }
    }

    /**
     * The repository is fetched fresh from the host's view model on each call.
     */
    fun getSurpriseRepository(): SurpriseRepository {
        return host.viewModel.getSurpriseRepository()
    }

    fun getMainController(): MainController {
        // The main controller is fetched through the host's fragment on every call rather than
        // being stored.
        return host.fragment.mainController
    }
}
