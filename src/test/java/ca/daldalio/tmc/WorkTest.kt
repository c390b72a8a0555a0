/*
 * Robolectric tests for the field work flows: starting and ending a shift, submitting a timecard,
 * browsing jobs and their tasks, and acting on a task ticket. Each test drives the UI through the
 * inherited Driver helpers. It checks the screen texts and then reads Portal.list or
 * Portal.requests to confirm what reached the stub portal. Portal.state is edited directly where a
 * test needs a past time or a prepared shift.
 */
package ca.daldalio.tmc

import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class WorkTest : Driver() {
    @Test
    fun shiftStartsChangesActivityAndEndsAsTimecard() {
        signIn()
        click("Start shift")
        // The note typed into the start dialog is stored by the stub as the shift's startNote.
        confirm("Gate code 4412")
        idleUntil("the shift") { "Shift in progress" in texts() }
        assertEquals("Gate code 4412", Portal.list("shifts").single().getString("startNote"))
        click("Change activity")
        // Two pickers in a row each take their first entry, which gives a Work segment on Harbour
        // Clinic.
        choose(0)
        choose(0)
        idleUntil("the work segment") { "Work · Harbour Clinic" in texts() }
        // The shift began 2h 5m ago, as far as the portal knows.
        Portal.list("shifts").single().put("startedAtUtc", Instant.now().minus(Duration.ofMinutes(125)).toString())
        // The stub sets endedAtUtc to now, so the timecard spans the 125 minutes set above and
        // shows 2h 5m.
        click("End shift")
        confirm("Walls boarded")
        idleUntil("the day's end") { "Ready to start your day" in texts() }
        assertTrue(texts().any { it.endsWith(" · 2h 5m") })
        assertTrue(texts().any { it.endsWith(" · Ended") } && "Walls boarded" in texts())
        // Ending a shift closes every open segment of that shift with the same end time.
        assertTrue(Portal.list("segments").none { it.isNull("endedAtUtc") })
    }

    @Test
    fun endedTimecardIsSubmittedAfterConfirming() {
        // The shift is added before sign-in so that it appears in the first snapshot; 13:00 to
        // 21:30 UTC is 8h 30m.
        Portal.state.getJSONArray("shifts").put(JSONObject().put("id", "shift-9").put("accountId", "acc-ana").put("status", "Ended")
            .put("startedAtUtc", "2026-12-17T13:00:00Z").put("endedAtUtc", "2026-12-17T21:30:00Z"))
        signIn()
        assertTrue(texts().any { it.endsWith(" · 8h 30m") })
        click("Submit timecard")
        // The submit only goes out after the dialog is confirmed; the stub accepts a submit only
        // for an Ended shift.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("the submitted timecard") { texts().any { it.endsWith(" · Submitted") } }
        assertEquals("Submitted", Portal.list("shifts").single().getString("status"))
        assertFalse("Submit timecard" in texts())
    }

    @Test
    fun jobsListTheirWorkWithPlacesAndTakeJobNotes() {
        signIn()
        tab(R.id.tmc_native_jobs)
        assertTrue(texts().containsAll(listOf("Harbour Clinic", "HC-101 · Active", "Elm Street Lofts", "ES-204 · Planning")))
        click("View work")
        assertTrue(texts().containsAll(listOf("Hang drywall", "Prime exam room", "Floor 2 › Exam Room 4")))
        // The stub's snapshot leaves out completed tasks, and Frame partition walls is marked
        // Completed in the ticket test.
        assertFalse("Install roof flashing" in texts() || "Frame partition walls" in texts())
        click("Instructions and progress")
        idleUntil("the ticket") { "Add note or photo" in texts() }
        click("Add note or photo")
        // A note for another job keeps none of the ticket's task.
        tab(R.id.tmc_native_jobs)
        // The last View work button belongs to the second job listed, Elm Street Lofts, which the
        // note form then preselects.
        views().last { it is TextView && it.text.toString() == "View work" }.performClick()
        click("Add job note")
        assertEquals("Elm Street Lofts", views().filterIsInstance<Spinner>().single().selectedItem)
        assertFalse(draft().has("workItemId"))
    }

    @Test
    fun ticketShowsInstructionsAndItsActionsChangeThePortal() {
        signIn()
        click("Start shift")
        // An empty start note is accepted.
        confirm("")
        idleUntil("the shift") { "Shift in progress" in texts() }
        click("Instructions and progress")
        idleUntil("the ticket") { "Work instructions" in texts() }
        assertTrue(texts().containsAll(listOf("Drywall on steel studs", "Fire-rated assemblies",
            "• Seams taped and screws set below the surface", "Frame partition walls · Completed")))
        click("Report blocker")
        // A blank blocker note is refused in the app with the same wording as the stub, before any
        // /block request is sent.
        confirm(" ")
        assertEquals("Describe the blocker.", dialogMessage())
        assertTrue(Portal.requests.none { it.endsWith("/block") })
        // The error dialog has to be closed before the ticket can be used again.
        dialog()!!.dismiss()
        click("Start work on this task")
        idleUntil("the work segment") { "Work · Harbour Clinic" in texts() }
        // The segment records the task, and the stub moves an Open task to InProgress when a
        // segment is started on it.
        assertEquals("task-drywall", Portal.list("segments").single().getString("workItemId"))
        click("Instructions and progress")
        idleUntil("the ticket") { "Complete task" in texts() }
        click("Complete task")
        confirm("Taped and sanded")
        // Once a task is Completed, the snapshot no longer includes it, so it leaves the Today
        // list.
        idleUntil("the task to leave Today") { "Hang drywall" !in texts() }
        val task = Portal.list("workItems").first { it.getString("id") == "task-drywall" }
        assertEquals("Completed", task.getString("state"))
        // The note given when completing a task becomes the only field note, added by the stub's
        // addNote.
        assertEquals("Taped and sanded", Portal.list("fieldNotes").single().getString("text"))
    }
}
