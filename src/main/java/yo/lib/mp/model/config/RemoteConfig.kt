package yo.lib.mp.model.config

import rs.lib.mp.event.Signal

/**
 * Values the server can change without an app update; each key has a default until values arrive.
 */
class RemoteConfig {
    val onChange = Signal<Any>()
    /**
     * Until update, ads are on and there is no discount. Other keys read as false or null.
     */
    private val values = mutableMapOf<String, Any?>("ads_available" to true, "discount_percent" to 0)

    val discountPercent: Int
        get() = (values["discount_percent"] as? Number)?.toInt() ?: 0

    fun getBoolean(key: String): Boolean = values[key] as? Boolean ?: false

    fun getString(key: String): String? = values[key] as? String

    /** Takes the values fetched from the server. */
    fun update(fetched: Map<String, Any?>) {
        // Fetched keys replace the defaults, and keys not fetched keep their values. Listeners
        // hear of every update, even one with no changes.
        values.putAll(fetched)
        onChange.dispatch(this)
    }
}
