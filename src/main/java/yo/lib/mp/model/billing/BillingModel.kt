package yo.lib.mp.model.billing

import store.StoreBackend

/**
 * What the store knows of the user's purchases.
 */
class BillingModel {
    /**
     * Asked of the store on each read; the answer is not kept.
     */
    val hasUserTriedIntroductorySubscription: Boolean
        get() = StoreBackend.hasHistory(StoreBackend.INTRODUCTORY_SUBSCRIPTION)
}
