// Stand-in for the app store's billing and licence back end: it knows of no purchase, subscription or
// trial, so every user is unpaid. Only a test's own call (setOwned) may set otherwise.
package store

import rs.lib.mp.event.Signal

object StoreBackend {
    const val UNLIMITED = "unlimited"
    const val NO_ADS = "no_ads"
    const val TRIAL = "trial"
    const val INTRODUCTORY_SUBSCRIPTION = "introductory_subscription"

    val onChange = Signal<Any>()
    private val owned = mutableSetOf<String>()
    private val history = mutableSetOf<String>()

    fun isOwned(sku: String): Boolean = sku in owned

    /** Whether the user ever had this product, owned now or not. */
    fun hasHistory(sku: String): Boolean = sku in history

    fun setOwned(sku: String, value: Boolean) {
        if (value) {
            owned.add(sku)
            history.add(sku)
        } else {
            owned.remove(sku)
        }
        onChange.dispatch(this)
    }
}
