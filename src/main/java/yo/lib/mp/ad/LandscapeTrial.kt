/*
 * Marks a landscape as on a rewarded trial and commits the change with apply(). The first grant
 * gives a counter of 3 with timestamp 0. Later grants set the counter to 1 and backdate the
 * timestamp to one day minus five minutes ago.
 */
package yo.lib.mp.ad

import core.DebugFlags
import core.Platform
import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeTrial {
    fun applyTrial(landscapeInfo: LandscapeInfo, first: Boolean) {
        landscapeInfo.setRewardedTrial(true)
        if (first) {
            landscapeInfo.setTrialDaysCounter(3)
            landscapeInfo.setTrialTimestamp(0L)
        } else {
            landscapeInfo.setTrialDaysCounter(1)
            // one day back plus five minutes
            landscapeInfo.setTrialTimestamp(Platform.currentTimeMillis() - 86400000L + 300000L)

            // With debug flags enabled, the timestamp is overwritten to one day minus one minute
            // ago.
            if (DebugFlags.enabled) {
                landscapeInfo.setTrialTimestamp(Platform.currentTimeMillis() - 86400000L + 60000L)
            }
        }

        landscapeInfo.apply()
    }
}
