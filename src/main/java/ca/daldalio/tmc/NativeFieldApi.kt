/*
 * Implements the gateway over HttpURLConnection, sending every call through request. request
 * builds a URL under /mobile/native, attaches the WebView's cookies and parses the reply as JSON.
 * The CSRF token in csrf is replaced by session and snapshot, and action and capture fetch a
 * session first when it is blank. Cookies the server sets are copied into CookieManager before the
 * body is read. Non-2xx replies become FieldApiException, and all calls must run off the UI
 * thread.
 */
package ca.daldalio.tmc

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager

import java.io.BufferedOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class NativeFieldApi(private val baseUrl: String) : FieldGateway {
  private var csrf = ""

  /**
   * A reply without csrfToken leaves csrf blank, so the next action or capture calls session
   * again.
   */
  override fun session(): JSONObject = request("GET", "/session").also { csrf = it.optString("csrfToken") }

  override fun login(login: String, password: String): JSONObject {
    // Refreshes the token first so the login POST carries the current one.
    session()
    return action("/session/login", JSONObject().put("login", login).put("password", password))
  }

  override fun logout() { action("/session/logout") }

  override fun snapshot(): JSONObject = request("GET", "/snapshot").also { csrf = it.optString("csrfToken") }

  override fun action(path: String, payload: JSONObject): JSONObject {
    // Lazily fetches a token so the first POST on a new instance does not send an empty X-TMC-CSRF
    // header.
    if (csrf.isBlank()) session()
    return request("POST", path, "application/json") {
      it.outputStream.use { out -> out.write(payload.toString().toByteArray()) }
    }
  }

  override fun ticket(projectId: String, taskId: String): JSONObject =
    request("GET", "/tickets/$projectId/$taskId")

  override fun capture(capture: JSONObject, file: File?): JSONObject {
    if (csrf.isBlank()) session()
    // getString throws when captureId is missing, before any connection is opened.
    val boundary = "tmc-" + capture.getString("captureId")
    return request("POST", "/captures", "multipart/form-data; boundary=$boundary") { connection ->
      connection.setChunkedStreamingMode(65_536)
      fun BufferedOutputStream.text(value: String) = write(value.toByteArray())
      connection.outputStream.buffered().use { stream ->
        listOf("captureId", "mediaId", "note", "projectId", "workItemId", "phazeId").forEach { key ->
          stream.text("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n")
          // Missing keys are sent as empty parts rather than left out.
          stream.text(capture.optString(key))
          stream.text("\r\n")
        }
        // A null or non-regular file yields a request with text parts only.
        if (file != null && file.isFile) {
          // The limit is 26,214,400 bytes. The check runs after the text parts are already
          // streamed, and the finally in request then disconnects.
          require(file.length() <= 25 * 1024 * 1024) { "The attachment is larger than 25 MB." }
          val type = capture.optString("contentType", "application/octet-stream")
          // Allows only a bare type/subtype pair, which keeps semicolons and line breaks out of
          // the part header.
          require(type.matches(Regex("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")))
          stream.text("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
          stream.text("Content-Type: $type\r\n\r\n")
          file.inputStream().use { it.copyTo(stream) }
          stream.text("\r\n")
        }
        // Closing delimiter. The use block then flushes and closes the stream, ending the chunked
        // body.
        stream.text("--$boundary--\r\n")
      }
    }
  }

  /**
   * When write is given, it streams the body after all headers are set. The method returns the
   * parsed JSON or throws.
   */
  private fun request(method: String, path: String, type: String? = null, write: ((HttpURLConnection) -> Unit)? = null): JSONObject {
    check(Looper.myLooper() != Looper.getMainLooper()) { "Network requests must run off the UI thread." }
    // Keeps paths under the prefix. For example, a ticket whose projectId contains ".." fails
    // here.
    require(path.startsWith('/') && !path.contains("..") && !path.contains('\\'))
    val url = URL(baseUrl.trimEnd('/') + "/mobile/native" + path)
    require(ShellHost.isApprovedOrigin(url.toString()))
    val connection = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = method
      // A 3xx reply is not followed and falls into the error branch.
      instanceFollowRedirects = false
      connectTimeout = 15_000
      readTimeout = 90_000
      setRequestProperty("Accept", "application/json")
      setRequestProperty("X-TMC-Mobile", "1")
      CookieManager.getInstance().getCookie(baseUrl)?.let { setRequestProperty("Cookie", it) }
      if (method == "POST") {
        doOutput = true
        setRequestProperty("X-TMC-CSRF", csrf)
        setRequestProperty("Content-Type", type ?: "application/json")
      }
    }
    try {
      write?.invoke(connection)
      // Reading responseCode after the body is written sends the request and waits for the status.
      val status = connection.responseCode
      val cookieManager = CookieManager.getInstance()
      // Header names match case-insensitively. The status line's null key never matches.
      val cookies = connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten()
      if (cookies.isNotEmpty()) {
        // Share the session cookies with the WebView; CookieManager must be used on the main thread.
        val stored = CountDownLatch(cookies.size)
        Handler(Looper.getMainLooper()).post {
          // Each setCookie callback counts down once, so the wait ends when every cookie is
          // stored.
          cookies.forEach { cookie -> cookieManager.setCookie(baseUrl, cookie) { stored.countDown() } }
        }
        // Waiting here relies on the check at the top, because on the main thread the posted task
        // could never run.
        check(stored.await(8, TimeUnit.SECONDS)) { "The session could not be stored. Try again." }
        cookieManager.flush()
      }
      // A missing errorStream gives an empty body.
      val body = (if (status in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
      // Empty or non-JSON bodies become an empty object, so a 2xx with no body returns {}.
      val json = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
      if (status !in 200..299) {
        throw FieldApiException(
          status,
          json.optString("error").ifBlank { if (status == 401) "Please sign in." else "TMC returned HTTP $status. Try again." },
          json.optString("nextPath")
        )
      }
      return json
    } finally {
      // Runs on success and on every failure, including the size checks in capture.
      connection.disconnect()
    }
  }
}
