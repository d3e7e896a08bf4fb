/*
 * Stores app options as text values in the options database, one row per key constant below.
 * Booleans are stored as "true" or "false", and the time as decimal text.
 */
package yo.lib.mp.model.options

import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * General app options, kept in the options database.
 */
object GeneralOptions {
    const val USER_ROOT_DOMAIN = "user_root_domain"
    const val RATE_CLICKED_GMT = "rate_clicked_gmt"
    const val TUTORIAL_INSPECTOR_COMPLETE = "tutorial_inspector_complete"

    val userRootDomain: String?
        get() = MpOptionsDatabaseAccess.db.selectValue(USER_ROOT_DOMAIN).executeAsOneOrNull()

    fun setUserRootDomain(value: String?) {
        val db = MpOptionsDatabaseAccess.db
        // A null value deletes the row, so userRootDomain reads back null rather than an empty
        // text.
        if (value == null) db.deleteValue(USER_ROOT_DOMAIN) else db.setValue(USER_ROOT_DOMAIN, value)
    }

    fun setRateClickedGmt(value: Long) {
        MpOptionsDatabaseAccess.db.setValue(RATE_CLICKED_GMT, value.toString())
    }

    /**
     * Only the exact text "true" counts; a missing row or any other text gives false.
     */
    fun isTutorialInspectorComplete(): Boolean =
        MpOptionsDatabaseAccess.db.selectValue(TUTORIAL_INSPECTOR_COMPLETE).executeAsOneOrNull() == "true"

    fun setTutorialInspectorComplete(value: Boolean) {
        MpOptionsDatabaseAccess.db.setValue(TUTORIAL_INSPECTOR_COMPLETE, value.toString())
    }
}
