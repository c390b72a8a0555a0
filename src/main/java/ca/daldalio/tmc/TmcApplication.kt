package ca.daldalio.tmc

import android.app.Application
import androidx.work.Configuration

/**
 * Initializes WorkManager on demand with this configuration.
 */
class TmcApplication : Application(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
