package core

import android.app.Application
import android.content.Context

/**
 * The application object, named in the manifest; it gives the app's context to code that has none.
 */
class AndroidApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private var instance: AndroidApp? = null

        @JvmStatic
        fun getContext(): Context = checkNotNull(instance) { "AndroidApp is not created" }
    }
}
