/*
 * Keeps per-mode field-capture state on disk under filesDir/native-field/<mode>. It holds a cached
 * snapshot bound to the current session cookies, one draft per account, a queue of capture JSON
 * files, and attachment files. A draft is built with draft and saveDraft, moved into the queue by
 * enqueue, read back through queued, and removed with its attachment by complete. Every write goes
 * through atomicWrite, and the methods that touch snapshot, draft or capture files lock on this
 * instance.
 */
package ca.daldalio.tmc

import android.content.Context
import android.webkit.CookieManager
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class NativeFieldStore(private val context: Context, private val mode: String) {
    private val baseUrl = ShellHost.baseUrl(context)
    private val root = File(context.filesDir, "native-field/$mode").apply { mkdirs() }
    private val snapshotFile = File(root, "snapshot.json")

    /**
     * A missing cookie header is hashed as an empty string, so a digest is always produced.
     */
    private fun cookieDigest(): String {
        val cookies = CookieManager.getInstance().getCookie(baseUrl).orEmpty()
        return MessageDigest.getInstance("SHA-256")
            .digest(cookies.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    @Synchronized
    fun saveSnapshot(snapshot: JSONObject) {
        // Round-tripping through text adds the timestamp and digest to a copy, leaving the
        // caller's object unchanged.
        val cached = JSONObject(snapshot.toString())
            .put("cachedAtUtc", Instant.now().toString()).put("cookieDigest", cookieDigest())
        atomicWrite(snapshotFile, cached.toString())
    }

    // The cached snapshot is only valid for the session whose cookies it was saved under.
    @Synchronized
    fun snapshot(): JSONObject? = try {
        val value = JSONObject(snapshotFile.readText())
        // A missing file or malformed JSON throws into the catch below and also yields null.
        if (value.optString("accountId").isBlank() || value.optString("cookieDigest") != cookieDigest()) {
            null
        } else {
            // Even with a matching digest, no cookies at all means there is no session, so nothing
            // is returned.
            val cookies = CookieManager.getInstance().getCookie(baseUrl)
            if (cookies.isNullOrBlank()) null else value
        }
    } catch (e: Exception) {
        null
    }

    @Synchronized
    fun clearSnapshot() { snapshotFile.delete() }

    /**
     * Only a random name is produced; the file itself is not created.
     */
    fun newAttachment(extension: String): File = File(root, "attachment-${UUID.randomUUID()}.$extension")
    /**
     * Canonical paths make "..", relative paths or symlinks resolve before the parent directory is
     * compared.
     */
    fun ownsAttachment(file: File): Boolean =
        file.parentFile?.canonicalFile == root.canonicalFile && file.name.startsWith("attachment-")

    private fun draftFile(accountId: String) = File(root, "draft-$accountId.json")

    @Synchronized
    fun draft(accountId: String): JSONObject = try {
        JSONObject(draftFile(accountId).readText())
    } catch (e: Exception) {
        JSONObject()
            .put("captureId", UUID.randomUUID().toString())
            .put("mediaId", UUID.randomUUID().toString())
            .put("accountId", accountId)
    }

    @Synchronized
    fun saveDraft(draft: JSONObject) {
        val accountId = draft.getString("accountId")
        atomicWrite(draftFile(accountId), draft.toString())
    }

    @Synchronized
    fun enqueue(draft: JSONObject) {
        val accountId = draft.getString("accountId")
        // The 100-capture limit counts only this account, while the size check below also counts
        // snapshot, drafts, attachments and temp files.
        require(queued(accountId).size < 100) { "Sync your pending captures before adding more." }
        // Total size of everything stored for this mode, capped at 250 MiB.
        require(root.walkTopDown().filter { it.isFile }.sumOf { it.length() } < 250L * 1024L * 1024L) {
            "Sync your captures to free device storage."
        }
        // Naming by captureId means enqueuing the same draft twice overwrites one file.
        val file = File(root, "capture-${draft.getString("captureId")}.json")
        atomicWrite(file, draft.toString())
        // The draft is deleted only after the queue write succeeds, so the next draft call starts
        // a new capture.
        draftFile(accountId).delete()
    }

    @Synchronized
    fun queued(accountId: String): List<JSONObject> = root.listFiles().orEmpty()
        .filter { it.name.startsWith("capture-") && it.extension == "json" }
        .sortedBy { it.lastModified() }
        .mapNotNull {
            try {
                JSONObject(it.readText())
            } catch (e: Exception) {
                null
            }
        }
        .filter { it.optString("accountId") == accountId }

    fun attachment(value: JSONObject): File? {
        val name = value.optString("attachment")
        if (name.isBlank()) return null
        val file = File(root, name)
        // Names containing path separators fail this direct-child check, so only files directly
        // inside root are returned.
        return if (file.parentFile == root && file.isFile) file else null
    }

    @Synchronized
    fun complete(value: JSONObject) {
        // Already-missing files are ignored, because delete just returns false.
        File(root, "capture-${value.getString("captureId")}.json").delete()
        attachment(value)?.delete()
    }

    // Writes to a temporary file, syncs it to disk, then renames it over the target.
    private fun atomicWrite(file: File, text: String) {
        // The temp file sits beside the target, and a failed rename raises an
        // IllegalStateException through check.
        val temporary = File(file.path + ".tmp")
        FileOutputStream(temporary).use {
            it.write(text.toByteArray())
            it.fd.sync()
        }
        check(temporary.renameTo(file)) { "Device storage could not save this capture." }
    }
}
