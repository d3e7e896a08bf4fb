/*
 * An RsError whose message is the localized string "Error", holding a private integer that
 * defaults to -1.
 */
package yo.lib.mp.ad

import i18n.LocalizedStrings
import rs.lib.mp.RsError

class AdLoadError(private var n: Int = -1): RsError("error", LocalizedStrings.get("Error")) {
}
