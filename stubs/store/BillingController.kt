// Stand-in for the store's billing client: it knows of no purchase, so a purchase token handed to it
// buys nothing and the user stays unpaid.
package store

import core.AppLog

class BillingController {
    val service = BillingService()

    class BillingService {
        /** Asks the store for the purchase behind [token]; this store has none. */
        fun handlePurchase(token: String) {
            AppLog.log("BillingService.handlePurchase(), no purchase for token=$token")
        }
    }
}
