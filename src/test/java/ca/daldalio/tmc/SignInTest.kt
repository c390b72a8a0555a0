package ca.daldalio.tmc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : Driver() {
    @Test
    fun startsOnSignInAndRefusesEmptyFields() {
        start()
        idleUntil("the sign-in screen") { "Sign in" in texts() }
        assertTrue(texts().containsAll(listOf("Open web workspace", "Retry connection")))
        dialog()?.dismiss()
        click("Sign in")
        assertEquals("Enter your username/email and password.", dialogMessage())
    }
}
