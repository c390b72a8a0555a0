/*
 * Talks to the portal's mobile endpoints over HttpURLConnection. fetchBootstrap sends a GET and
 * maps the JSON into a ShellBootstrap with its fences and optional release, and postPresence POSTs
 * one presence event and returns the server's prompt action. Both build the URL from a base with
 * trailing slashes trimmed, use 12-second timeouts, send the cookie only when it is non-blank, and
 * pass the response through the shared read helper, which throws on any non-2xx status.
 */
package ca.daldalio.tmc

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ShellApi {
    fun fetchBootstrap(baseUrl: String, cookie: String?, currentVersionCode: Int): ShellBootstrap {
        val url = "${baseUrl.trimEnd('/')}/mobile/bootstrap?currentVersionCode=$currentVersionCode"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
            if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
        }

        // A non-2xx status throws from read, and a body that is not a JSON object throws from the
        // JSONObject constructor, so the caller gets no partial bootstrap.
        val json = JSONObject(connection.read())
        val geofences = mutableListOf<ShellFence>()
        // A missing geofences array leaves the list empty rather than failing.
        json.optJSONArray("geofences")?.let { items ->
            for (index in 0 until items.length()) {
                // projectId, latitude and longitude are required, so one fence without them throws
                // and aborts the whole bootstrap. label, radius and dwell fall back to "Jobsite",
                // 125 and 90.
                val item = items.getJSONObject(index)
                geofences.add(
                    ShellFence(
                        item.getString("projectId"),
                        item.optString("label", "Jobsite"),
                        item.getDouble("latitude"),
                        item.getDouble("longitude"),
                        item.optInt("radiusMeters", 125),
                        item.optInt("dwellSeconds", 90)
                    )
                )
            }
        }
        // With no release object the result is null. Missing fields inside it become "", 0 or
        // false.
        val release = json.optJSONObject("release")?.let { item -> ShellRelease(
            item.optString("version"), item.optInt("versionCode"), item.optString("downloadUrl"),
            item.optString("sha256"), item.optBoolean("updateRequired"), item.optBoolean("updateAvailable"),
            item.optString("releaseNotes")) }
        return ShellBootstrap(geofences, release, json.optString("startPath", "/Field/MyShift"))
    }

    // The release as the bootstrap gives it to a caller that is not signed in.
    fun fetchPublicRelease(baseUrl: String, currentVersionCode: Int): ShellRelease? =
        fetchBootstrap(baseUrl, null, currentVersionCode).release

    fun postPresence(
        baseUrl: String,
        cookie: String?,
        projectId: String,
        kind: String,
        detectedAtUtc: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double
    ): String {
        val connection = (URL("${baseUrl.trimEnd('/')}/mobile/presence").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-TMC-Mobile", "1")
            if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
        }
        val payload = JSONObject()
            .put("projectId", projectId)
            .put("kind", kind)
            .put("detectedAtUtc", detectedAtUtc)
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("accuracyMeters", accuracyMeters)
            .toString()
        // The body has to be written before read asks for responseCode, because that call sends
        // the request and waits for the reply.
        connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
        // A reply without promptAction yields "None".
        return JSONObject(connection.read()).optString("promptAction", "None")
    }

    // Reads the body (error body on non-2xx) and throws if the status is not 2xx.
    private fun HttpURLConnection.read(): String {
        val code = responseCode
        val stream = if (code in 200..299) inputStream else errorStream
        // errorStream can be null when there is no error body, which yields empty text.
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (code !in 200..299) throw IllegalStateException("TMC returned HTTP $code: $text")
        return text
    }
}
