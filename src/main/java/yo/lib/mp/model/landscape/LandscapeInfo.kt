/*
 * Keeps a landscape's trial state in two maps. Setters write only to the pending map and getters
 * read only the stored one, so a value set stays invisible until apply() copies the pending values
 * over and dispatches onChange once.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.event.Signal

/**
 * A landscape's stored state. Values set are kept apart until apply() stores them and tells the listeners.
 */
class LandscapeInfo(val id: String) {
    val onChange = Signal<LandscapeInfo>()
    private val stored = mutableMapOf<String, Any>()
    private val pending = mutableMapOf<String, Any>()

    fun setRewardedTrial(value: Boolean) {
        pending["rewardedTrial"] = value
    }

    fun setTrialDaysCounter(value: Int) {
        pending["trialDaysCounter"] = value
    }

    fun setTrialTimestamp(value: Long) {
        pending["trialTimestamp"] = value
    }

    fun isRewardedTrial(): Boolean = stored["rewardedTrial"] == true

    fun getTrialDaysCounter(): Int = stored["trialDaysCounter"] as Int? ?: 0

    fun getTrialTimestamp(): Long = stored["trialTimestamp"] as Long? ?: 0L

    fun apply() {
        // With nothing pending there is no dispatch, so listeners hear only of real batches.
        if (pending.isEmpty()) return
        stored.putAll(pending)
        pending.clear()
        onChange.dispatch(this)
    }

    val manifest = LandscapeManifest()
}
