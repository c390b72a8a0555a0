/*
 * Robolectric tests for how the app opens portal pages in a WebView and switches between the
 * production and staging portals. web() picks the one WebView among the shown views, and page()
 * reads the last URL that Robolectric's shadow recorded being loaded into it. Each test signs in
 * or starts through the inherited Driver helpers. It then checks the page URLs, the intents
 * started for outside links, or the requests that the Portal stub logs as "METHOD host path".
 */
package ca.daldalio.tmc

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class WebTest : Driver() {
    /**
     * singleOrNull gives null when no WebView is shown, so after a back press assertNull(web())
     * shows that the web page was closed.
     */
    private fun web() = views().filterIsInstance<WebView>().singleOrNull()
    /**
     * This is the URL passed to the WebView's last load call, taken from the shadow, and it is
     * null when no WebView is shown.
     */
    private fun page() = web()?.let { shadowOf(it).lastLoadedUrl }

    @Test
    fun moreOpensPortalPagesAndBackReturnsToMore() {
        signIn()
        tab(R.id.tmc_native_more)
        // The account from the default sign-in gets no Crew board entry; the manager test below
        // expects one for max.
        assertFalse("Crew board" in texts())
        // Each page is opened from the More list and closed with back, so the next label is
        // clicked from the More screen again.
        for ((label, path) in listOf("Company workspace" to "/", "Company knowledge" to "/Knowledge/Index", "My account" to "/Account/Security")) {
            click(label)
            assertEquals("https://portal.example$path", page())
            activity.onBackPressed()
            assertNull(web())
            assertTrue("More" in texts())
        }
    }

    @Test
    fun managerStartsOnTheCrewBoardAndMoreLinksToIt() {
        signIn("max", "crew-pass-2", "Max Keller")
        // The start page is the startPath from the bootstrap answer, which the stub chooses by the
        // account's role, and it loads only after that answer arrives, so the test waits for it.
        idleUntil("the start page") { page() == "https://portal.example/Field/Board" }
        activity.onBackPressed()
        tab(R.id.tmc_native_more)
        click("Crew board")
        assertEquals("https://portal.example/Field/Board", page())
    }

    @Test
    fun portalLinksStayInsideAndOthersOpenOutside() {
        start()
        // No one signs in here, so the web workspace opens at the start path for an account with
        // no role.
        idleUntil("the sign-in screen") { "Sign in" in texts() }
        click("Open web workspace")
        assertEquals("https://portal.example/Field/MyShift", page())
        // Intents recorded so far are cleared so that nextStartedActivity below reflects only the
        // two override calls.
        shadowOf(activity).clearNextStartedActivities()
        @Suppress("DEPRECATION")
        val client = shadowOf(web()!!).webViewClient
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(web(), "https://staging.portal.example/Knowledge/Index"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // true means the app handles the URL, here by starting an ACTION_VIEW intent for the same
        // address.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(web(), "https://maps.example/route?to=harbour"))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://maps.example/route?to=harbour", outside.dataString)
    }

    @Test
    fun environmentSwitchStartsAgainOnStaging() {
        signIn()
        val button = activity.findViewById<TextView>(R.id.tmc_environment_button)
        assertEquals("Switch to staging", button.text)
        button.performClick()
        idleUntil("the staging sign-in") { "Sign in" in texts() }
        fill("ana", "field-pass-1")
        click("Sign in")
        idleUntil("Today") { "Ana Torres" in texts() }
        tab(R.id.tmc_native_more)
        assertTrue(texts().any { it.endsWith(" · staging") })
        // The stub logs the Host header, so this entry shows that the login went to the staging
        // host.
        assertTrue("POST staging.portal.example /mobile/native/session/login" in Portal.requests)
        assertEquals("Switch to production", activity.findViewById<TextView>(R.id.tmc_environment_button).text)
    }
}
