/*
 * Background WorkManager job that asks ShellApi whether a release newer than this build's version
 * code exists and, if so, posts a notification through UpdateCoordinator. A null release or no
 * update succeeds quietly; any exception asks WorkManager to retry.
 */
package ca.daldalio.tmc

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class ReleaseCheckWorker(context: Context, parameters: WorkerParameters) :
    Worker(context, parameters) {
    override fun doWork(): Result {
        return try {
            val release = ShellApi.fetchPublicRelease(ShellHost.baseUrl(applicationContext), BuildConfig.VERSION_CODE)
            if (release?.updateAvailable == true) {
                UpdateCoordinator.notify(
                    applicationContext,
                    3000,
                    "TMC ${release.version} is available",
                    "Open TMC to install the latest release.",
                )
            }
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
