/*
 * Drives the main window through the activity's lifecycle: start and resume reach it after the
 * superclass call, while pause and stop reach it before. On destroy, the ad binder lets go before
 * the window is disposed. A configuration change first sets the window's orientation, then goes
 * out to listeners of onConfigurationChange.
 */
package yo.activity

import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.ui.IntentInputParser
import app.ui.MainFragment
import core.AppLog
import errors.ErrorReporter
import rs.lib.mp.event.Signal
import ui.MainWindow
import yo.lib.mp.ad.AdWindowBinder
import yo.app.R

/**
 * The app's start: reads the launch intent, shows MainFragment and, below it, the main window's ads strip, which
 * the ad binder runs while the window lives.
 */
class MainActivity : AppCompatActivity() {
    val onConfigurationChange = Signal<ConfigurationChangeEvent?>()
    /**
     * Stays null when parsing the intent throws, so null means the app started with no usable
     * launch input.
     */
    var input: IntentInputParser? = null
        private set
    lateinit var mainWindow: MainWindow
        private set
    private lateinit var adWindowBinder: AdWindowBinder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.log("MainActivity.onCreate()")
        val parser = IntentInputParser()
        try {
            parser.parseIntent(intent)
            input = parser
        } catch (e: Exception) {
            // A launch input the app can't use starts it as a plain launch.
            ErrorReporter.report(e)
        }
        setContentView(R.layout.main_content)
        // After recreation the fragment manager restores MainFragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.main_content, MainFragment()).commitNow()
        }
        // Every lifecycle method below reads this lateinit field, so they rely on onCreate having
        // reached this line.
        mainWindow = MainWindow(this)
        findViewById<LinearLayout>(R.id.main_root).addView(mainWindow.adsContainer,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        adWindowBinder = AdWindowBinder(mainWindow)
        adWindowBinder.attach()
    }

    override fun onStart() {
        super.onStart()
        mainWindow.start()
    }

    override fun onResume() {
        super.onResume()
        mainWindow.resume()
    }

    override fun onPause() {
        mainWindow.pause()
        super.onPause()
    }

    override fun onStop() {
        mainWindow.stop()
        super.onStop()
    }

    override fun onDestroy() {
        // The binder is detached while its window is still alive.
        adWindowBinder.detach()
        mainWindow.dispose()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any orientation other than landscape, including undefined, counts as portrait.
        mainWindow.setPortraitOrientation(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
        onConfigurationChange.dispatch(ConfigurationChangeEvent(newConfig))
    }
}
