/*
 * Keeps a host mode under its own key in the same preferences file and maps it to a base URL. Its
 * origin check accepts either host whatever the stored mode.
 */
package ca.daldalio.tmc

import android.content.Context
import java.net.URI

object ShellHost {
    private const val prefsName = "tmc-shell"
    private const val setting = "host-mode"
    private const val live = "https://portal.example"
    private const val staging = "https://staging.portal.example"

    fun mode(context: Context): String =
        if (context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getString(setting, "production") == "staging") "staging" else "production"

    fun baseUrl(context: Context): String =
        if (mode(context) == "staging") staging else live

    fun setMode(context: Context, mode: String) {
        // Any other string throws IllegalArgumentException before anything is written.
        require(mode == "staging" || mode == "production")
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit().putString(setting, mode).apply()
    }

    fun isApprovedOrigin(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            val uri = URI(url)
            // An explicit port is refused even when it is 443, and so is user info. A null host
            // fails the comparison, and a malformed URL falls into the catch and returns false.
            uri.scheme == "https" && uri.userInfo == null && uri.port == -1 &&
                listOf(live, staging).any { approved -> uri.host.equals(URI(approved).host, true) }
        } catch (e: Exception) {
            false
        }
    }
}
