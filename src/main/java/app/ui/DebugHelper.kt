/*
 * Lists the debug tools in a dialog titled "Debug" and runs the one the user picks. The dialog is
 * kept as the fragment's menu dialog, so the fragment's closeMenus can dismiss it.
 */
package app.ui

import android.app.AlertDialog

/**
 * The overflow menu's debug tools: the server choice and the debug test runs.
 */
class DebugHelper(private val host: OverflowMenuController) {
    fun show() {
        val fragment = host.fragment
        val tests = fragment.testController
        // A linked map keeps insertion order, so the dialog lists the tools in this order and a
        // picked position maps back to its action through names.
        val tools = linkedMapOf<String, () -> Unit>(
            "Server" to { RootDomainDialog.showServerDialog(fragment.requireActivity()) },
            "Run all tests" to { tests.runAllTests() },
            "Billing test" to { tests.runTestsIfEnabled() },
            "Guide tour" to { tests.runGuideTour() },
            "Ocean landscape" to { tests.openOceanWindow() },
            "Landscape link" to { tests.openLandscapeLink() },
            "Scroll to landscape" to { tests.openScrollToLandscape() }
        )
        val names = tools.keys.toTypedArray()
        val dialog = AlertDialog.Builder(fragment.requireActivity())
            .setTitle("Debug")
            .setItems(names) { _, which -> tools.getValue(names[which]).invoke() }
            .create()
        fragment.menuDialog = dialog
        dialog.show()
    }
}
