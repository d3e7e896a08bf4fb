package yo.activity

import android.content.res.Configuration

/**
 * Sent through MainActivity.onConfigurationChange with the activity's new configuration.
 */
class ConfigurationChangeEvent(val configuration: Configuration)
