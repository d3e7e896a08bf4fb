/*
 * applyTrial with true marks a rewarded trial with three days left and timestamp 0. With false it
 * sets one day left and a timestamp that ends the trial five minutes from now, or one minute when
 * DebugFlags is on. Each call fires onChange once.
 */
package yo.lib.mp.ad

import core.DebugFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeTrialTest {
    @Test
    fun firstTrialGivesThreeDaysLaterOneEndingSoon() {
        val info = LandscapeInfo("l")
        var applied = 0
        info.onChange.add { applied++ }
        LandscapeTrial.applyTrial(info, true)
        assertTrue(info.isRewardedTrial())
        assertEquals(3, info.getTrialDaysCounter())
        assertEquals(0L, info.getTrialTimestamp())
        assertEquals(1, applied)

        LandscapeTrial.applyTrial(info, false)
        assertEquals(1, info.getTrialDaysCounter())
        // Timestamp plus one day (86400000 ms) minus now is the time left: 300000 ms, five
        // minutes, within 2 s.
        assertEquals(300000.0, (info.getTrialTimestamp() + 86400000L - System.currentTimeMillis()).toDouble(), 2000.0)
        DebugFlags.enabled = true
        // finally turns the global flag off even if the call throws.
        try {
            LandscapeTrial.applyTrial(info, false)
        } finally {
            DebugFlags.enabled = false
        }
        assertEquals(60000.0, (info.getTrialTimestamp() + 86400000L - System.currentTimeMillis()).toDouble(), 2000.0)
        assertEquals(3, applied)
    }
}
