package guide

import android.app.Activity

/**
 * Runs one guide script at a time over the activity; starting one cancels the one running.
 */
class AndroidGuideController(val activity: Activity) {
    private var script: GuideScript? = null

    fun startScript(script: GuideScript) {
        // The running script ends with RESULT_CANCEL before the new one starts, so its onFinish
        // fires first.
        this.script?.cancel()
        this.script = script
        // start resets the step and finished, so a script that has ended can run again.
        script.start()
    }
}
