/*
 * Shows a single-choice dialog for picking the server root domain and saves the choice in
 * GeneralOptions as soon as a row is tapped.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import core.DebugFlags

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

import i18n.LocalizedStrings

object RootDomainDialog {
    fun showServerDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(LocalizedStrings.get("Server"))
        // Index 0 is always the localized Auto entry; the optional third row appears only when the
        // license check or DebugFlags.enabled is true.
        val names: MutableList<String?> = arrayListOf(LocalizedStrings.get("Auto"), "primary.example")
        if (YoModel.licenseManager.isRussianNotEmigrantUser || DebugFlags.enabled) {
            names.add("regional.example")
        }
        run {
            val userRootDomain = GeneralOptions.userRootDomain
            // A stored domain that is not in the list, including null or a row hidden for this
            // user, selects Auto.
            var checkedItem: Int = names.indexOf(userRootDomain)
            if (checkedItem == -1) {
                checkedItem = 0
            }
            val delegate = DialogInterface.OnClickListener { dialog, which ->
                val value = names[which]
                // Auto is saved as null and any other row as its literal name; the dialog closes
                // on the same tap.
                GeneralOptions.setUserRootDomain(if (which == 0) null else value)
                dialog.dismiss()
            }
            builder.setSingleChoiceItems(names.toTypedArray(), checkedItem, delegate)
        }
        val dialog = builder.create()
        dialog.show()
    }
}
