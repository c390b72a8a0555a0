/*
 * Checks the path from a jobsite geofence to the portal and back to the user. After sign-in,
 * MainActivity registers one proximity PendingIntent per fence in the bootstrap. The test fires
 * Ana's fence by hand with KEY_PROXIMITY_ENTERING set. PresenceReceiver then posts the visit to
 * the stub portal and shows the portal's prompt as notification 3100.
 */
package ca.daldalio.tmc

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class PresenceTest : Driver() {
    /**
     * This rebuilds the lookup MainActivity.register makes, with the same receiver class and a
     * request code of projectId.hashCode(). Extras play no part in matching, so none are needed.
     * FLAG_NO_CREATE makes it return null when no such fence exists, instead of creating one.
     */
    private fun fence(projectId: String): PendingIntent? = PendingIntent.getBroadcast(activity, projectId.hashCode(),
        Intent(activity, PresenceReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)

    @Test
    fun enteringAJobsiteFencePostsThePresenceAndNotifies() {
        // The permission is granted before sign-in, because register returns without registering
        // anything when fine location is missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn()
        // The bootstrap arrives on a background thread, so the test polls until the fence exists.
        idleUntil("the fence of Ana's job") { fence("job-harbour") != null }
        // Only fences for Ana's own jobs are registered.
        assertNull(fence("job-elm"))
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 43.6427; longitude = -79.3869; accuracy = 12f }
        // The receiver reads the GPS fix first and falls back to the network provider.
        shadowOf(activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        // The platform's alert is the fence's intent with KEY_PROXIMITY_ENTERING.
        fence("job-harbour")!!.send(activity, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true))
        // The receiver posts on its own thread under goAsync, so the test waits for the visit.
        idleUntil("the visit") { Portal.list("visits").isNotEmpty() }
        val visit = Portal.list("visits").single()
        // The 12f accuracy reaches the portal as accuracyMeters 12.0.
        assertEquals(listOf("job-harbour", "Enter", 43.6427, -79.3869, 12.0),
            listOf(visit.getString("projectId"), visit.getString("kind"), visit.getDouble("latitude"), visit.getDouble("longitude"), visit.getDouble("accuracyMeters")))
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        idleUntil("the notification") { notifications.getNotification(3100) != null }
        // The notification's title is the fence's label.
        assertEquals("Harbour Clinic", notifications.getNotification(3100).extras.getString("android.title"))
        assertEquals("Tap to start shift in TMC.", notifications.getNotification(3100).extras.getString("android.text"))
    }
}
