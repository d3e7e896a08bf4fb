/*
 * Debug helper attached to a MainFragment that starts guide scripts in test mode, opens particular
 * landscapes, and hands a purchase to the billing service. Each method reaches the main controller
 * through the fragment's mainController. runAllTests and runTestsIfEnabled do their work only when
 * DebugFlags.enabled is set. The other public methods run whenever they are called.
 */
package app.ui

import android.os.Bundle
import guide.GuideTourScript
import guide.GuideWizardScript
import main.MainController
import rs.lib.mp.event.EventListener
import core.AppLog
import core.DebugFlags
import wizard.Wizard
import yo.lib.mp.model.YoModel
import java.util.Random

class DebugTestController(private val fragment: MainFragment) {
    /**
     * A single listener instance is reused for every wizard run; it logs the result code, or null
     * when the event carries no result.
     */
    private val wizardListener: EventListener<Wizard.Result?> = WizardFinishedListener()
    private var random: Random = Random()

    private class WizardFinishedListener : EventListener<Wizard.Result?> {
        override fun onEvent(evt: Wizard.Result?) {
            AppLog.log("Wizard finished, result=" + evt?.getCode())
        }
    }

    fun runAllTests() {
        if (DebugFlags.enabled) {
            runGuideWizard()
            // After the wizard is started, an empty runnable is posted to the controller's thread.
            getController().getThreadController().post(NoOpRunnable())
        }
        // This line is logged whether or not the debug flag let the tests run.
        AppLog.log("TestController: test: finished!")
    }

    fun doNothing() {
    }

    private fun runGuideWizard() {
        val guideController = getController().getGuideController()
        val script = GuideWizardScript(guideController)
        script.testMode = true
        // The listener is attached before startScript, so the script's finish event is routed to
        // the logger.
        script.onFinish.add(wizardListener)
        guideController.startScript(script)
    }

    fun openOceanWindow() {
        fragment.getLandscapeController().openLandscape("com.yowindow.ocean", null)
    }

    fun runTestsIfEnabled() {
        if (DebugFlags.enabled) {
            runBillingTest()
        }
    }

    private fun runBillingTest() {
        val controller = YoModel.requireBillingController()
        // A fixed identifier string goes directly to the billing service's purchase handler.
        controller.service.handlePurchase("5612d317-5a4c-4c85-bf0d-a9398b831bc7")
    }

    private fun getController(): MainController {
        return fragment.mainController
    }

    fun runGuideTour() {
        val guideController = getController().getGuideController()
        val script = GuideTourScript(guideController)
        script.testMode = true
        // Auto start and auto finish are configured before startScript, so the tour begins and
        // ends without user input.
        script.setAutoStart(true)
        script.setAutoFinish(true)
        guideController.startScript(script)
    }

    fun openLandscapeLink() {
        // The URL is built from the model's root domain, and everything after the '#' is passed
        // through unchanged as the fragment.
        val id = "http://landscape." + YoModel.getRootDomain() + "/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.getLandscapeController().openLandscapeUrl(id)
    }

    fun openScrollToLandscape() {
        val id = "http://landscape." + YoModel.getRootDomain() + "/l/2866"
        val bundle = Bundle()
        bundle.putString("extra_scroll_to_landscape", id)
        bundle.putBoolean("extra_scroll_to_middle", true)
        // Menus are closed before the navigator opens the landscape list, which is told to scroll
        // to this id and center it.
        fragment.closeMenus()
        fragment.getNavigator().openLandscapes(bundle)
    }

    private class NoOpRunnable : Runnable {
        override fun run() {
        }
    }
}
