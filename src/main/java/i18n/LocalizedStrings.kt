package i18n

import android.text.TextUtils
import android.view.View
import java.util.Locale

/**
 * The app's texts. A text's key is its English form, which is what the app shows.
 */
object LocalizedStrings {
    val isRtl: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /**
     * A text is shown as its key, untranslated.
     */
    fun get(key: String): String = key

    /**
     * The text of [key] with each {n} replaced by the n-th argument.
     */
    fun format(key: String, vararg args: String): String {
        var text = get(key)
        // Arguments are replaced in order, so an argument containing "{1}" is itself replaced
        // later. Example: ("{0} of {1}", "2", "5") gives "2 of 5".
        args.forEachIndexed { i, arg -> text = text.replace("{$i}", arg) }
        return text
    }
}
