package guide

import android.app.AlertDialog
import core.AppLog
import core.Platform
import i18n.LocalizedStrings
import rs.lib.mp.event.Signal
import wizard.Wizard

/**
 * Shows its steps one after another in a dialog with "Next" and "Cancel". In [testMode] the steps
 * are only logged and go on by themselves. [onFinish] gets how it ended.
 */
abstract class GuideScript(protected val controller: AndroidGuideController) {
    var testMode = false
    val onFinish = Signal<Wizard.Result?>()
    /**
     * -1 before the first step; next increments it before use.
     */
    private var step = -1
    private var finished = false
    private var dialog: AlertDialog? = null

    /**
     * Called again at every step, so a change to what it returns takes effect at the next step.
     */
    protected abstract fun steps(): List<String>

    fun start() {
        step = -1
        finished = false
        // Shows step 0, or finishes at once with RESULT_DONE when the list is empty.
        next()
    }

    fun cancel() {
        // Does nothing once finished, so a cancel after RESULT_DONE dispatches nothing.
        finish(Wizard.RESULT_CANCEL)
    }

    private fun next() {
        // Stops a step posted in test mode from running after a cancel or a finish.
        if (finished) {
            return
        }
        // The previous step's dialog goes away before the next is shown, so only one is ever open.
        dialog?.dismiss()
        dialog = null
        val steps = steps()
        step++
        if (step == steps.size) {
            finish(Wizard.RESULT_DONE)
            return
        }
        val text = LocalizedStrings.get(steps[step])
        AppLog.log("Guide step " + (step + 1) + "/" + steps.size + ": " + text)
        if (testMode) {
            // Posted, not called, so each step runs on a later turn of the main thread instead of
            // all inside start.
            Platform.getMainThreadController().post { next() }
            return
        }
        // Not cancelable, so only Next or Cancel moves the script on; Back cannot close it without
        // a result.
        dialog = AlertDialog.Builder(controller.activity)
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton(LocalizedStrings.get("Next")) { _, _ -> next() }
            .setNegativeButton(LocalizedStrings.get("Cancel")) { _, _ -> cancel() }
            .show()
    }

    private fun finish(code: Int) {
        // finish runs once per start, so onFinish dispatches once per run.
        if (finished) {
            return
        }
        finished = true
        dialog?.dismiss()
        dialog = null
        onFinish.dispatch(Wizard.Result(code))
    }
}

/**
 * The first-start wizard.
 */
class GuideWizardScript(controller: AndroidGuideController) : GuideScript(controller) {
    override fun steps() = listOf(
        "Welcome! The landscape shows the weather outside.",
        "Tap the location name to choose your city.",
        "Open the menu to pick another landscape."
    )
}

/**
 * A tour of the main screen. Without auto start it first offers the tour; without auto finish it
 * ends with a closing step.
 */
class GuideTourScript(controller: AndroidGuideController) : GuideScript(controller) {
    private var autoStart = false
    private var autoFinish = false

    fun setAutoStart(value: Boolean) {
        autoStart = value
    }

    fun setAutoFinish(value: Boolean) {
        autoFinish = value
    }

    override fun steps(): List<String> {
        val steps = ArrayList<String>()
        // With auto start the offer step is left out and the tour begins at the first real step.
        if (!autoStart) {
            steps.add("Take a short tour?")
        }
        steps.add("Swipe the landscape to see the weather later in the day.")
        steps.add("Tap the location name to search for a city.")
        steps.add("The menu holds landscapes, sharing and settings.")
        if (!autoFinish) {
            steps.add("That is all. Enjoy!")
        }
        return steps
    }
}
