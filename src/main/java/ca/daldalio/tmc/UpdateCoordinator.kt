/*
 * Downloads an app update over HTTPS and hands it to the platform package installer, and posts
 * status notifications. installUpdate works on a background thread. It resolves the signed-in base
 * URL, sends the WebView cookie for that URL, and downloads the file through download, which
 * accepts only the same host and port. It then checks the SHA-256 digest against the release
 * before opening a PackageInstaller session. Any exception along that path ends in a single
 * failure notification instead of an install. notify and the failure path share the "tmc-updates"
 * channel and open MainActivity when tapped.
 */
package ca.daldalio.tmc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

internal object UpdateCoordinator {
    fun installUpdate(context: Context, release: ShellRelease) {
        // Network I/O cannot run on the main thread, so all the work runs on a new thread.
        Thread {
            try {
                val baseUrl = ShellHost.baseUrl(context)
                val cookie = CookieManager.getInstance().getCookie(baseUrl)
                val bytes = download(baseUrl, release.downloadUrl, cookie)
                // Each byte formats to two lowercase hex digits, so a 32-byte digest becomes a
                // 64-character string.
                val actualSha = MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) }
                // The length check rejects a blank or truncated manifest hash before comparing,
                // and the comparison ignores case, so uppercase hex in the manifest still matches.
                if (release.sha256.length != 64 || !actualSha.equals(release.sha256, ignoreCase = true)) {
                    throw IllegalStateException("Downloaded APK checksum does not match release manifest.")
                }
                val installer = context.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                ).apply {
                    setAppPackageName(context.packageName)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On Android 12 and later, user action is required explicitly, so the user
                        // is always asked to confirm the install.
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                    }
                }
                val sessionId = installer.createSession(params)
                installer.openSession(sessionId).use { session ->
                    session.openWrite("tmc.apk", 0, bytes.size.toLong()).use { output ->
                        output.write(bytes)
                    }
                    // Using sessionId as the request code gives each session its own
                    // PendingIntent. It is mutable because the installer adds status extras to the
                    // broadcast intent.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        Intent(context, InstallResultReceiver::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    )
                    session.commit(pendingIntent.intentSender)
                }
            } catch (e: Exception) {
                // Creating a channel that already exists does not duplicate it, so the channel is
                // created again before each post.
                val manager = context.getSystemService(NotificationManager::class.java)
                manager.createNotificationChannel(
                    NotificationChannel(
                        "tmc-updates",
                        "TMC Updates",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
                val intent = PendingIntent.getActivity(
                    context,
                    4,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // The fixed id 3002 means repeated failures replace one notification rather than
                // stacking.
                manager.notify(
                    3002,
                    Notification.Builder(context, "tmc-updates")
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentTitle("TMC update did not install")
                        .setContentText("Tap to return to your shift and try again.")
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                        .build()
                )
            }
        }.start()
    }

    fun notify(context: Context, id: Int, title: String, text: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("tmc-updates", "TMC Updates", NotificationManager.IMPORTANCE_DEFAULT))
        // The notification id doubles as the request code, so notifications with different ids
        // keep separate PendingIntents.
        val intent = PendingIntent.getActivity(
            context,
            id,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        manager.notify(
            id,
            Notification.Builder(context, "tmc-updates")
                .setSmallIcon(R.drawable.tmc_launcher_foreground)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build()
        )
    }

    private fun download(baseUrl: String, rawUrl: String, cookie: String?): ByteArray {
        val base = URL(baseUrl)
        val target = URL(base, rawUrl)
        // Only accept HTTPS downloads from the same host and port as the signed-in base URL
        if (
            target.protocol != "https" ||
            !target.host.equals(base.host, ignoreCase = true) ||
            target.port != base.port
        ) {
            throw IllegalStateException("APK updates must come from the signed-in TMC host.")
        }
        val connection = (target.openConnection() as HttpURLConnection).apply {
            // With redirects off, a 3xx response reaches the else branch and fails, so a redirect
            // cannot move the download off the checked host.
            instanceFollowRedirects = false
            // Timeouts are in milliseconds: 20 seconds to connect and 60 seconds between reads.
            connectTimeout = 20_000
            readTimeout = 60_000
            // The cookie header is sent only when CookieManager returned a non-blank value.
            if (!cookie.isNullOrBlank()) {
                setRequestProperty("Cookie", cookie)
            }
        }
        when (connection.responseCode) {
            in 200..299 -> return connection.inputStream.use { it.readBytes() }
            else -> throw IllegalStateException("APK download failed.")
        }
    }
}
