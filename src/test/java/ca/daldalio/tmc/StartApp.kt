package ca.daldalio.tmc

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start command (see README): starts MainActivity as Android would and prints its first screen. */
@RunWith(RobolectricTestRunner::class)
class StartApp : Driver() {
    @Test
    fun firstScreen() {
        start()
        idleUntil("the first screen") { "Sign in" in texts() || "Today" in texts() }
        println("TMC first screen:")
        texts().filter { it.isNotBlank() }.forEach { println("  $it") }
        dialogMessage()?.let { println("  Dialog: $it") }
    }
}
