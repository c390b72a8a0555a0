/*
 * Handles each install-session status the platform broadcasts. If the platform needs the user to
 * confirm, it starts the confirmation screen the status carries. On success it clears the stored
 * update error. On any other status it stores the platform's message and posts a notification. The
 * "update-error" key it stores in "tmc-shell" is what the More screen later shows.
 */
package ca.daldalio.tmc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Takes the result of the PackageInstaller session that UpdateCoordinator.installUpdate commits.
 */
class InstallResultReceiver : BroadcastReceiver() {
    /**
     * A new task flag is needed because the receiver's context is not an activity.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val preferences = context.getSharedPreferences("tmc-shell", Context.MODE_PRIVATE)
        // An intent without EXTRA_STATUS counts as STATUS_FAILURE, so it reaches the error branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // The system asks the user to confirm the install with its own screen.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            PackageInstaller.STATUS_SUCCESS -> preferences.edit().remove("update-error").apply()
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "The update could not be installed."
                // apply() writes in the background, so readers may see the old value for a moment.
                preferences.edit().putString("update-error", message).apply()
                UpdateCoordinator.notify(context, 3001, "TMC update did not install", message)
            }
        }
    }
}
