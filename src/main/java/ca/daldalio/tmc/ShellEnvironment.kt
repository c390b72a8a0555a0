/*
 * Stores the production-or-staging choice in private preferences and derives the base URL and a
 * web-URL check from it. Any stored value other than "staging", or no value, counts as production.
 */
package ca.daldalio.tmc

import android.content.Context
import android.net.Uri

object ShellEnvironment {
    private const val PREFS = "tmc-shell"
    private const val KEY = "selected-environment"
    const val PRODUCTION_URL = "https://portal.example"
    const val STAGING_URL = "https://staging.portal.example"

    fun isStaging(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "production") == "staging"
    }

    fun baseUrl(context: Context): String {
        return if (isStaging(context)) STAGING_URL else PRODUCTION_URL
    }

    fun select(context: Context, staging: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, if (staging) "staging" else "production")
            .apply()
    }

    /**
     * Accepts only https URLs whose host matches the currently selected base host, ignoring case,
     * with no port or port 443. While staging is selected, a production-host URL is refused.
     */
    fun isAllowedWebUrl(context: Context, uri: Uri): Boolean {
        val trusted = Uri.parse(baseUrl(context))
        return uri.scheme == "https" &&
            uri.host.equals(trusted.host, ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443)
    }
}
