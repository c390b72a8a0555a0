/*
 * Tests the sign-in screen and session handling against the stub portal. They cover local
 * validation, the portal's own error text and offline fallback. They also cover a 401 that sends
 * the user back to sign-in, sign-out expiring the auth cookie, and how Back moves between tabs and
 * the host. Portal.stop, start and reset change the portal's answers partway through a test.
 */
package ca.daldalio.tmc

import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class SignInTest : Driver() {
    @Test
    fun startsOnSignInAndRefusesEmptyFieldsWithoutRequest() {
        start()
        idleUntil("the sign-in screen") { "Sign in" in texts() }
        assertTrue(texts().containsAll(listOf("Open web workspace", "Retry connection")))
        click("Sign in")
        assertEquals("Enter your username/email and password.", dialogMessage())
        // Empty fields are refused on the phone, so no login request reaches the portal.
        assertTrue(Portal.requests.none { it.endsWith("/session/login") })
    }

    @Test
    fun wrongPasswordShowsPortalErrorThenSeededAccountSignsIn() {
        start()
        idleUntil("the sign-in screen") { "Sign in" in texts() }
        fill("ana", "wrong")
        click("Sign in")
        idleUntil("the portal's error") { dialogMessage() == "The username or password is incorrect." }
        dialog()!!.dismiss()
        // The same account also signs in with its email in place of its username.
        fill("ana@daldalio.example", "field-pass-1")
        click("Sign in")
        idleUntil("Today") { "Ana Torres" in texts() }
        assertTrue("Hang drywall" in texts())
    }

    @Test
    fun refreshFallsBackToSavedRecordsOfflineAndSignsOutOn401() {
        signIn()
        Portal.stop()
        click("Refresh")
        // With the portal down, Refresh keeps the saved records and says so, instead of signing
        // out.
        idleUntil("the offline line") { texts().any { it.startsWith("Offline · showing saved records from ") } }
        assertTrue("Ana Torres" in texts())
        Portal.start()
        // After the reset, the portal no longer knows the session. The next refresh gets a 401 and
        // returns to sign-in with the expiry message.
        Portal.reset()
        click("Refresh")
        idleUntil("the sign-in screen") { "Sign in" in texts() }
        assertEquals("Your session has expired. Sign in again.", dialogMessage())
    }

    @Test
    fun signOutFromMoreExpiresTheAuthCookie() {
        signIn()
        assertTrue(authCookie().isNotBlank())
        tab(R.id.tmc_native_more)
        click("Sign out")
        // Sign-out asks for confirmation first; the positive button goes ahead.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("the sign-in screen") { "Sign in" in texts() }
        // Robolectric's CookieManager keeps an expired cookie's name with an empty value.
        assertEquals("", authCookie())
        assertTrue(Portal.requests.any { it.endsWith("/mobile/native/session/logout") })
    }

    /**
     * This splits the cookie header on ';' and returns the value of Tmc.Auth, or "" when that
     * cookie is absent. For example, "a=1; Tmc.Auth=xyz" gives "xyz".
     */
    private fun authCookie() = CookieManager.getInstance().getCookie("https://portal.example").orEmpty().split(';')
        .map { it.trim() }.firstOrNull { it.startsWith("Tmc.Auth=") }.orEmpty().substringAfter('=')

    @Test
    fun backGoesFromJobsToTodayThenToTheHost() {
        signIn()
        tab(R.id.tmc_native_jobs)
        assertTrue("Harbour Clinic" in texts())
        // Back on Jobs returns to Today without finishing the activity.
        activity.onBackPressed()
        assertTrue("Ana Torres" in texts())
        assertFalse(activity.isFinishing)
        // Back on Today, with no web view open, finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
