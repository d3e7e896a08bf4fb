package yo.activity

import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.IntentInputParser
import app.ui.MainFragment
import core.AppLog
import errors.ErrorReporter
import rs.lib.mp.event.Signal
import yo.app.R

/**
 * The app's start: reads the launch intent and shows MainFragment.
 */
class MainActivity : AppCompatActivity() {
    val onConfigurationChange = Signal<ConfigurationChangeEvent?>()
    var input: IntentInputParser? = null
        private set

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
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.main_content, MainFragment()).commitNow()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onConfigurationChange.dispatch(ConfigurationChangeEvent(newConfig))
    }
}
