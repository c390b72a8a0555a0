/*
 * Tests the update flow from the release the stub portal advertises to the installer's answer. A
 * test makes a newer release, then triggers it from More, from sign-in or from the periodic
 * worker. It waits for a PackageInstaller session or a notification and then checks the result. It
 * feeds InstallResultReceiver the platform's status broadcasts by sending the session's result
 * PendingIntent itself.
 */
package ca.daldalio.tmc

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class UpdateTest : Driver() {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private fun preferences() = context.getSharedPreferences("tmc-shell", Context.MODE_PRIVATE)
    private fun sessions() = context.packageManager.packageInstaller.allSessions
    private fun notification(id: Int): Notification? = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(id)
    private fun title(id: Int) = notification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    private fun newerRelease(automatic: Boolean) {
        // Version code 4 makes the portal report an update, while the app reports "0.1.2".
        Portal.state.getJSONObject("release").put("version", "0.1.3").put("versionCode", 4).put("package", "TMC 0.1.3 release package")
        // MainActivity.update reads this flag to decide whether to install without being asked.
        preferences().edit().putBoolean("automatic-updates", automatic).apply()
    }

    private fun checkForUpdates() {
        signIn()
        tab(R.id.tmc_native_more)
        click("Check for updates")
    }

    @Test
    fun checkForUpdatesInstallsAndTheSessionResultReachesMore() {
        newerRelease(automatic = false)
        checkForUpdates()
        // A session is only made from bytes that hash to the portal's sha256.
        idleUntil("the install session") { sessions().size == 1 }
        // The result PendingIntent is found by using the session id as its request code.
        // FLAG_NO_CREATE keeps it null until the commit has made it.
        val result = { PendingIntent.getBroadcast(context, sessions().single().sessionId, Intent(context, InstallResultReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE) }
        idleUntil("the commit") { result() != null }
        // The platform answers as it would: confirmation first, then a failure.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The receiver starts the confirmation intent as a new task from the application context,
        // so it shows up in the application's shadow.
        result()!!.send(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        idleUntil("the confirmation") { shadowOf(context as android.app.Application).nextStartedActivity?.action == confirm.action }
        // A conflict goes to the error branch, which stores this message and posts notification
        // 3001.
        result()!!.send(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "The installed app has another signature."))
        idleUntil("the failure notification") { title(3001) == "TMC update did not install" }
        // Leaving More and coming back redraws it, so it reads the stored error.
        tab(R.id.tmc_native_today)
        tab(R.id.tmc_native_more)
        assertTrue("The installed app has another signature." in texts())
        // Success removes "update-error"; apply() writes in the background, so the test polls for
        // it.
        result()!!.send(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        idleUntil("the error to clear") { preferences().getString("update-error", null) == null }
    }

    @Test
    fun releaseWhoseChecksumDoesNotMatchIsNotInstalled() {
        newerRelease(automatic = false)
        // The portal's sha256 no longer matches the package, so the download is refused before any
        // session exists, with notification 3002.
        Portal.state.getJSONObject("release").put("sha256", "0".repeat(64))
        checkForUpdates()
        idleUntil("the error notification") { title(3002) == "TMC update did not install" }
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun withNoNewerReleaseTheAppIsUpToDate() {
        checkForUpdates()
        idleUntil("the answer") { ShadowToast.getTextOfLatestToast() == "TMC is up to date." }
        // The More tab shows the installed version and the current mode.
        assertTrue("Version 0.1.2 · production" in texts())
        assertTrue(sessions().isEmpty())
    }

    @Test
    fun newerReleaseInstallsByItselfWithAutomaticUpdatesOn() {
        newerRelease(automatic = true)
        // Signing in alone is enough, because started() installs when automatic updates are on and
        // nothing is being captured.
        signIn()
        idleUntil("the install session") { sessions().size == 1 }
    }

    @Test
    fun periodicReleaseCheckNotifiesOnlyOfANewerRelease() {
        newerRelease(automatic = false)
        start()
        val work = WorkManager.getInstance(context)
        // KEEP with a unique name means onCreate enqueues the periodic check only once.
        assertEquals(1, work.getWorkInfosForUniqueWork("tmc-release-check").get().size)
        // The periodic work runs first when enqueued.
        idleUntil("the release notification") { title(3000) == "TMC 0.1.3 is available" }
        context.getSystemService(NotificationManager::class.java).cancelAll()
        // The reset brings back the portal's default release, so this one-time check should find
        // nothing newer and post nothing.
        Portal.reset()
        val check = OneTimeWorkRequest.from(ReleaseCheckWorker::class.java)
        work.enqueue(check)
        idleUntil("the release check") { work.getWorkInfoById(check.id).get().state.isFinished }
        assertNull(notification(3000))
    }
}
