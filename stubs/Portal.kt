/*
 * STAND-IN for the company portal (https://portal.example and https://staging.portal.example), which
 * can't be had here. The tests and the start command run it in-process: HTTPS on 127.0.0.1:443 for
 * both host names, which -Djdk.net.hosts.file points at this machine. It serves with the key pair
 * that the build makes into the store that -Djavax.net.ssl.trustStore names. Its state is loaded
 * from portal-seed.json, and every answer is computed from that state.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object Portal {
    private var server: HttpsServer? = null
    /** The portal's data: the seed, then what the requests change. */
    lateinit var state: JSONObject
    /** Tmc.Auth token to account id. */
    private val sessions = mutableMapOf<String, String>()
    /** "METHOD host path" of every request, oldest first. */
    val requests = CopyOnWriteArrayList<String>()

    private const val expiredAuth = "Tmc.Auth=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure; HttpOnly"

    private class Refusal(val status: Int, message: String) : Exception(message)

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance("SunX509").apply { init(store, password) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun reset() {
        state = JSONObject(File("stubs/portal-seed.json").readText())
        sessions.clear()
        requests.clear()
    }

    fun list(key: String): List<JSONObject> = state.getJSONArray(key).let { items -> (0 until items.length()).map(items::getJSONObject) }

    private fun answer(exchange: HttpExchange) {
        val headers = mutableListOf<String>()
        val (status, body) = try {
            200 to synchronized(this) { route(exchange, headers) }
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("error", refusal.message)
        }
        headers.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "application/vnd.android.package-archive" else "application/json")
        val bytes = body as? ByteArray ?: body.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A JSON answer, or the bytes of the release package. */
    private fun route(exchange: HttpExchange, setCookies: MutableList<String>): Any {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        requests.add("$method ${exchange.requestHeaders.getFirst("Host")} $path")
        val body = exchange.requestBody.readBytes()
        val cookies = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }
        val token = cookies["Tmc.Auth"].orEmpty()
        val account = sessions[token]?.let { id -> list("accounts").first { it.getString("id") == id } }
        // An auth cookie that names no session (expired, or from before a restart) is refused and expired.
        if (token.isNotBlank() && account == null && path.startsWith("/mobile/native/") && !path.endsWith("/login")) {
            setCookies.add(expiredAuth)
            throw Refusal(401, "Your session has expired. Sign in again.")
        }
        // Double-submit CSRF: the token is a cookie that a POST must repeat in X-TMC-CSRF.
        val csrf = cookies["Tmc.Csrf"].orEmpty().ifBlank {
            UUID.randomUUID().toString().also { setCookies.add("Tmc.Csrf=$it; Path=/; Secure; HttpOnly") }
        }
        if (method == "POST" && path.startsWith("/mobile/native/") && exchange.requestHeaders.getFirst("X-TMC-CSRF") != csrf) {
            throw Refusal(403, "This request could not be verified. Refresh and try again.")
        }
        fun signedIn() = account ?: throw Refusal(401, "Please sign in.")
        val json by lazy { JSONObject(String(body).ifBlank { "{}" }) }
        val key = "$method $path"
        val parts = path.split('/')
        return when (key) {
            "GET /mobile/native/session" ->
                JSONObject().put("signedIn", account != null).put("accountId", account?.getString("id") ?: "").put("csrfToken", csrf)
            "POST /mobile/native/session/login" -> {
                val login = json.optString("login")
                val match = list("accounts").firstOrNull {
                    (it.getString("login") == login || it.getString("email").equals(login, true)) && it.getString("password") == json.optString("password")
                } ?: throw Refusal(401, "The username or password is incorrect.")
                val issued = UUID.randomUUID().toString()
                sessions[issued] = match.getString("id")
                setCookies.add("Tmc.Auth=$issued; Path=/; Secure; HttpOnly")
                JSONObject().put("signedIn", true).put("accountId", match.getString("id"))
            }
            "POST /mobile/native/session/logout" -> {
                sessions.remove(token)
                setCookies.add(expiredAuth)
                JSONObject()
            }
            "GET /mobile/native/snapshot" -> snapshot(signedIn(), csrf)
            "POST /mobile/native/shifts/start" -> {
                val id = signedIn().getString("id")
                if (openShift(id) != null) throw Refusal(409, "A shift is already in progress.")
                JSONObject().put("id", "shift-${state.getJSONArray("shifts").length() + 1}").put("accountId", id).put("status", "Open")
                    .put("startedAtUtc", Instant.now().toString()).put("endedAtUtc", JSONObject.NULL).put("startNote", json.optString("note"))
                    .also { state.getJSONArray("shifts").put(it) }
            }
            "GET /mobile/bootstrap" -> bootstrap(account, Regex("currentVersionCode=(\\d+)").find(exchange.requestURI.query.orEmpty())?.groupValues?.get(1)?.toInt() ?: 0)
            "GET " + state.getJSONObject("release").getString("downloadUrl") -> state.getJSONObject("release").getString("package").toByteArray()
            "POST /mobile/presence" -> presence(signedIn(), json)
            "POST /mobile/native/captures" -> capture(signedIn(), exchange.requestHeaders.getFirst("Content-Type").orEmpty(), body)
            else -> when {
                key.matches(Regex("POST /mobile/native/shifts/[^/]+/(activity|end|submit)")) -> shift(signedIn(), parts[4], parts[5], json)
                key.matches(Regex("POST /mobile/native/tasks/[^/]+/(complete|block)")) -> task(signedIn(), parts[4], parts[5], json.optString("note"))
                key.matches(Regex("GET /mobile/native/tickets/[^/]+/[^/]+")) -> signedIn().let { ticket(parts[4], parts[5]) }
                else -> throw Refusal(404, "No such page.")
            }
        }
    }

    /** The signed-in account's jobs are those with a task assigned to it. */
    private fun bootstrap(account: JSONObject?, currentVersionCode: Int): JSONObject {
        val id = account?.getString("id")
        val jobs = list("workItems").filter { id != null && it.optString("assignedTo") == id }.map { it.getString("projectId") }
        val fences = list("projects").filter { it.getString("id") in jobs }.map { job ->
            JSONObject().put("projectId", job.getString("id")).put("label", job.getString("name"))
                .put("latitude", job.getDouble("latitude")).put("longitude", job.getDouble("longitude"))
                .put("radiusMeters", job.getInt("radiusMeters")).put("dwellSeconds", job.getInt("dwellSeconds"))
        }
        val seed = state.getJSONObject("release")
        val digest = MessageDigest.getInstance("SHA-256").digest(seed.getString("package").toByteArray()).joinToString("") { "%02x".format(it) }
        // A sha256 in the state stands for a manifest that doesn't match its package.
        val release = JSONObject().put("version", seed.getString("version")).put("versionCode", seed.getInt("versionCode"))
            .put("downloadUrl", seed.getString("downloadUrl")).put("releaseNotes", seed.getString("releaseNotes"))
            .put("sha256", seed.optString("sha256").ifBlank { digest })
            .put("updateAvailable", seed.getInt("versionCode") > currentVersionCode)
            .put("updateRequired", seed.getInt("minimumVersionCode") > currentVersionCode)
        return JSONObject().put("geofences", JSONArray(fences)).put("release", release)
            .put("startPath", state.getJSONObject("startPaths").optString(account?.getString("role").orEmpty(), "/Field/MyShift"))
    }

    /** Records a visit; the prompt follows the account's shift. */
    private fun presence(account: JSONObject, json: JSONObject): JSONObject {
        job(json.optString("projectId"))
        state.getJSONArray("visits").put(JSONObject(json.toString()).put("accountId", account.getString("id")))
        val open = openShift(account.getString("id")) != null
        val kind = json.optString("kind")
        return JSONObject().put("promptAction", if (kind == "Enter" && !open) "StartShift" else if (kind == "Exit" && open) "EndShift" else "None")
    }

    private fun shift(account: JSONObject, id: String, action: String, json: JSONObject): JSONObject {
        val shift = list("shifts").firstOrNull { it.getString("id") == id && it.getString("accountId") == account.getString("id") }
            ?: throw Refusal(404, "No such shift.")
        if (action == "submit") {
            if (shift.getString("status") != "Ended") throw Refusal(409, "Only an ended timecard can be submitted.")
            return shift.put("status", "Submitted")
        }
        if (shift.getString("status") != "Open") throw Refusal(409, "This shift has ended.")
        val now = Instant.now().toString()
        list("segments").filter { it.getString("shiftId") == id && it.isNull("endedAtUtc") }.forEach { it.put("endedAtUtc", now) }
        if (action == "end") return shift.put("status", "Ended").put("endedAtUtc", now).put("endNote", json.optString("note"))
        val kind = json.optString("kind")
        if (kind !in listOf("Work", "Break", "Travel", "Other")) throw Refusal(400, "Choose an activity.")
        val projectId = json.optString("projectId")
        if (kind == "Work") job(projectId)
        val workItemId = json.optString("workItemId")
        if (workItemId.isNotBlank()) workItem(projectId, workItemId).let { if (it.getString("state") == "Open") it.put("state", "InProgress") }
        return JSONObject().put("id", "segment-${state.getJSONArray("segments").length() + 1}").put("shiftId", id).put("kind", kind)
            .put("projectId", projectId).put("workItemId", workItemId).put("startedAtUtc", now).put("endedAtUtc", JSONObject.NULL)
            .also { state.getJSONArray("segments").put(it) }
    }

    private fun task(account: JSONObject, id: String, action: String, note: String): JSONObject {
        val task = list("workItems").firstOrNull { it.getString("id") == id } ?: throw Refusal(404, "No such task.")
        if (task.optString("assignedTo") != account.getString("id")) throw Refusal(403, "This task is assigned to someone else.")
        if (action == "block" && note.isBlank()) throw Refusal(400, "Describe the blocker.")
        if (note.isNotBlank()) addNote(account, id, note)
        return task.put("state", if (action == "complete") "Completed" else "Blocked")
    }

    private fun addNote(account: JSONObject, workItemId: String, text: String) {
        state.getJSONArray("fieldNotes").put(JSONObject().put("workItemId", workItemId).put("accountId", account.getString("id"))
            .put("text", text).put("createdAtUtc", Instant.now().toString()))
    }

    /** Takes a multipart capture; a captureId already taken is kept as it was. */
    private fun capture(account: JSONObject, type: String, body: ByteArray): JSONObject {
        val capture = JSONObject().put("accountId", account.getString("id"))
        String(body, Charsets.ISO_8859_1).split("--" + type.substringAfter("boundary=")).drop(1).dropLast(1).forEach { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))!!.groupValues[1]
            val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            if (name == "file") capture.put("bytes", value) else capture.put(name, String(value))
        }
        val id = capture.optString("captureId").ifBlank { throw Refusal(400, "A capture needs its captureId.") }
        if (list("captures").none { it.getString("captureId") == id }) {
            val workItemId = capture.optString("workItemId")
            if (workItemId.isNotBlank()) workItem(capture.optString("projectId"), workItemId).also { addNote(account, workItemId, capture.optString("note")) }
            state.getJSONArray("captures").put(capture)
        }
        return JSONObject().put("captureId", id)
    }

    private fun openShift(accountId: String) =
        list("shifts").firstOrNull { it.getString("accountId") == accountId && it.getString("status") == "Open" }

    private fun job(id: String) = list("projects").firstOrNull { it.getString("id") == id } ?: throw Refusal(404, "No such job.")

    /** The task of that job, or a 404. */
    private fun workItem(projectId: String, id: String) =
        list("workItems").firstOrNull { it.getString("id") == id && it.getString("projectId") == projectId }
            ?: throw Refusal(404, "This job has no such task.")

    private fun ticket(projectId: String, id: String): JSONObject {
        val task = workItem(projectId, id)
        fun ids(key: String) = task.optJSONArray(key).let { items -> (0 until (items?.length() ?: 0)).map { items!!.getString(it) } }
        fun named(key: String, source: String) = ids(key).map { wanted -> list(source).first { it.getString("id") == wanted } }
        return JSONObject().put("workItem", task)
            .put("instructions", JSONArray(named("instructions", "instructions").map { JSONObject().put("definition", it) }))
            .put("standardInstructions", JSONArray(named("standards", "standards")))
            .put("acceptanceCriteria", JSONArray(ids("acceptanceCriteria").map { JSONObject().put("text", it) }))
            .put("dependencies", JSONArray(named("dependencies", "workItems")))
            .put("fieldNotes", JSONArray(list("fieldNotes").filter { it.getString("workItemId") == id }.asReversed()))
    }

    private fun snapshot(account: JSONObject, csrf: String): JSONObject {
        val id = account.getString("id")
        val shifts = list("shifts").filter { it.getString("accountId") == id }
        val open = openShift(id)
        val tasks = list("workItems").filter { it.getString("state") != "Completed" }
        val context = JSONObject()
            .put("shift", open ?: JSONObject.NULL)
            .put("segments", JSONArray(list("segments").filter { it.getString("shiftId") == open?.getString("id") }))
            .put("projects", state.getJSONArray("projects"))
            .put("workItems", JSONArray(tasks))
            .put("assignedWorkItems", JSONArray(tasks.filter { it.optString("assignedTo") == id }))
            .put("phazes", state.getJSONArray("phazes"))
        return JSONObject().put("accountId", id).put("displayName", account.getString("displayName"))
            .put("role", account.getString("role")).put("csrfToken", csrf).put("context", context)
            .put("timecards", JSONArray(shifts.asReversed()))
    }
}
