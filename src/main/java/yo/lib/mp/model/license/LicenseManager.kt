package yo.lib.mp.model.license

import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import store.StoreBackend
import yo.lib.mp.model.YoModel
import java.util.Locale

/**
 * The user's licence as the store reports it: free, trial, unlimited or ads removed.
 */
class LicenseManager {
    val onChange = Signal<Any>()

    /**
     * Any store change is passed on as a licence change, with this manager as the value.
     */
    private val storeListener = EventListener<Any> { onChange.dispatch(this) }

    init {
        StoreBackend.onChange.add(storeListener)
    }

    /**
     * isFree and isTrial are separate checks: a trial user without unlimited also counts as free.
     */
    fun isFree(): Boolean = !StoreBackend.isOwned(StoreBackend.UNLIMITED)

    fun isTrial(): Boolean = StoreBackend.isOwned(StoreBackend.TRIAL)

    fun isNoAdsPurchased(): Boolean = StoreBackend.isOwned(StoreBackend.NO_ADS)

    /** A free user is offered the full version at the remote config's discount. */
    val isSaleMode: Boolean
        get() = isFree() && YoModel.remoteConfig.discountPercent > 0

    /** Remote config may unlock the app for people who can't buy it; ads then show without an offer. */
    val canUnlockForPeople: Boolean
        get() = YoModel.remoteConfig.getBoolean("unlock_for_people")

    /** A user living in the region, not one who speaks its language elsewhere. */
    val isRussianNotEmigrantUser: Boolean
        get() = Locale.getDefault().language == "ru" && Locale.getDefault().country == "RU"
}
