/*
 * Robolectric tests of the capture tab, driven through Driver the way a user would. Each test
 * signs in as Ana, types a note and uses the camera, the picker, the recorder or Save. A started
 * activity is answered with a shadow result, since no real camera or picker runs. The tests check
 * the draft JSON, the store folder and what the stub portal received. Uploads and syncs run off
 * the main thread, so those checks poll with idleUntil.
 */
package ca.daldalio.tmc

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Portal

@RunWith(RobolectricTestRunner::class)
class CaptureTest : Driver() {
    /**
     * Copies made for picked files and recordings are named "attachment-…" in the store folder.
     */
    private fun attachments() = store().listFiles()!!.filter { it.name.startsWith("attachment-") }

    private fun capture(note: String) {
        signIn()
        tab(R.id.tmc_native_capture)
        activity.findViewById<EditText>(R.id.tmc_native_note).setText(note)
    }

    @Test
    fun photoFromTheCameraIsSavedAndUploaded() {
        capture("Crack in slab by column C4")
        click("Take photo")
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // 3000 bytes are expected to show as "2 KB" below, so the size label drops the fraction
        // rather than rounding up.
        val bytes = ByteArray(3000) { it.toByte() }
        @Suppress("DEPRECATION")
        activity.contentResolver.openOutputStream(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(bytes) }
        // The data is null because the photo branch only reads the file it handed out, not the
        // result intent.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertTrue("Attached: photo or file · 2 KB" in texts())
        click("Save capture")
        idleUntil("the upload") { ShadowToast.getTextOfLatestToast() == "1 capture(s) saved to TMC" }
        val saved = Portal.list("captures").single()
        assertEquals("Crack in slab by column C4", saved.getString("note"))
        // The portal must receive exactly the bytes written, so nothing is re-encoded on the way.
        assertArrayEquals(bytes, saved.get("bytes") as ByteArray)
        // After a successful upload, neither the queued capture file nor the attachment copy
        // remains on the phone.
        assertTrue(store().listFiles()!!.none { it.name.startsWith("capture-") } && attachments().isEmpty())
    }

    @Test
    fun pickedFileIsCopiedAndRemoved() {
        capture("Revised plan")
        click("Choose photo or file")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = File(activity.cacheDir, "plan.pdf").apply { writeBytes(ByteArray(1500)) }
        // A file: URI still goes through contentResolver.openInputStream, so the copying path runs
        // just as it would for a real provider.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, android.content.Intent().setData(Uri.fromFile(picked)))
        // 1500 bytes show as "1 KB", the same truncation seen with the photo.
        assertTrue("Attached: photo or file · 1 KB" in texts())
        // single() also checks that exactly one copy was made.
        val copy = attachments().single()
        click("Remove attachment")
        // Removing the attachment deletes the copy and drops the draft's "attachment" key.
        assertFalse(copy.exists())
        assertFalse(draft().has("attachment"))
        assertTrue(texts().none { it.startsWith("Attached:") })
    }

    @Test
    fun voiceNoteAsksForTheMicrophoneThenRecordsUntilStopped() {
        capture("Noise at the pump")
        click("Record / stop voice note")
        // The first click only asks for the microphone; nothing records yet.
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Record / stop voice note")
        // While recording, the draft has no attachment yet; the file is attached only when the
        // recording stops.
        assertFalse(draft().has("attachment"))
        // This third click stops the recorder through finishVoice, which attaches the file as
        // "audio/mp4".
        click("Record / stop voice note")
        // Robolectric's recorder writes no file; the draft names the one the device would have filled.
        assertEquals("audio/mp4", draft().getString("contentType"))
        assertTrue(draft().getString("attachment").endsWith(".m4a"))
    }

    @Test
    fun blankNoteIsRefused() {
        // A note of only a space counts as blank.
        capture(" ")
        click("Save capture")
        assertEquals("Add a short description before saving.", dialogMessage())
        assertTrue(store().listFiles()!!.none { it.name.startsWith("capture-") })
    }

    @Test
    fun captureSavedWhileThePortalIsDownStaysQueuedUntilSynced() {
        capture("Delivery left at the gate")
        // With the portal down, the upload fails and the capture stays queued in the store.
        Portal.stop()
        click("Save capture")
        idleUntil("the failed upload") { dialogMessage() == "The capture remains safely on this phone. Reconnect and sync it from More." }
        dialog()!!.dismiss()
        tab(R.id.tmc_native_more)
        assertTrue(texts().containsAll(listOf("Pending captures · 1", "Delivery left at the gate")))
        Portal.start()
        // Once the portal is back, syncing from More uploads the queue and the count drops to 0.
        click("Sync pending captures")
        idleUntil("the sync") { "Pending captures · 0" in texts() }
        assertEquals("Delivery left at the gate", Portal.list("captures").single().getString("note"))
    }
}
