package core

import android.app.Application
import android.content.Context
import androidx.work.Configuration

/**
 * The application object, named in the manifest; it gives the app's context to code that has none.
 */
class AndroidApp : Application(), Configuration.Provider {
    /**
     * WorkManager starts on its first use with this configuration.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // The instance is set here, so getContext throws if called before the application is
        // created.
        instance = this
    }

    companion object {
        private var instance: AndroidApp? = null

        @JvmStatic
        fun getContext(): Context = checkNotNull(instance) { "AndroidApp is not created" }
    }
}
