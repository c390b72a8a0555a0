package ca.daldalio.tmc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.webkit.CookieManager
import java.time.Instant

/**
 * Takes the platform's proximity alert for a jobsite's geofence and posts the visit to the portal.
 */
class PresenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val kind = if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) "Enter" else "Exit"
        val pending = goAsync()
        Thread {
            try {
                val baseUrl = ShellHost.baseUrl(context)
                val manager = context.getSystemService(LocationManager::class.java)
                val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)!!
                val prompt = ShellApi.postPresence(
                    baseUrl, CookieManager.getInstance().getCookie(baseUrl), intent.getStringExtra("projectId")!!, kind,
                    Instant.now().toString(), location.latitude, location.longitude, location.accuracy.toDouble()
                )
                // "StartShift" reads "Tap to start shift in TMC."
                val action = prompt.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ").lowercase()
                if (prompt != "None") UpdateCoordinator.notify(context, 3100, intent.getStringExtra("label").orEmpty(), "Tap to $action in TMC.")
            } catch (e: Exception) {
                // A failed post is dropped; the next crossing posts again.
            } finally {
                pending.finish()
            }
        }.start()
    }
}
