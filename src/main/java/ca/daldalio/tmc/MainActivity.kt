package ca.daldalio.tmc

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start: shows the native field workspace, hands it Back and the end of its life, and
 * does for it what needs the device: the camera, the system picker and the microphone. Portal
 * pages open in a web view above it; the action bar switches between production and staging.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var screens: NativeFieldScreens
    private lateinit var root: FrameLayout
    /** The web view while a portal page shows; each visit from the native workspace gets a new one. */
    private var web: WebView? = null
    /** The file the camera fills, and the account whose draft a camera or picker result goes to. */
    private var photo: File? = null
    private var resultAccountId: String? = null
    private var recorder: MediaRecorder? = null
    private var voice: File? = null
    private var voiceAccountId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screens = NativeFieldScreens(
            this, NativeFieldApi(ShellHost.baseUrl(this)), ::openWeb, ::bootstrap, ::checkUpdates,
            ::takePhoto, ::pickAttachment, ::recordVoice, ::finishVoice
        )
        root = FrameLayout(this).apply { addView(screens.view) }
        setContentView(root)
        screens.refresh()
        bootstrap()
        val wanted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isNotEmpty()) requestPermissions(wanted.toTypedArray(), PLACES)
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "tmc-release-check", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ReleaseCheckWorker::class.java, 12, TimeUnit.HOURS).build()
        )
    }

    private fun openWeb(path: String) {
        val view = web ?: WebView(this).apply {
            @Suppress("SetJavaScriptEnabled")
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // Pages of the portal stay inside; any other link opens outside the app.
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if (ShellHost.isApprovedOrigin(url)) return false
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    return true
                }
            }
            root.addView(this)
            web = this
        }
        view.loadUrl(ShellHost.baseUrl(this) + path)
    }

    private fun closeWeb() {
        web?.let { root.removeView(it); it.destroy() }
        web = null
    }

    private fun bootstrap() = fetchBootstrap(::started)

    private fun checkUpdates() = fetchBootstrap { update(it.release, true) }

    /** Fetches the bootstrap off the main thread, with the portal's cookie, and hands it on. */
    private fun fetchBootstrap(then: (ShellBootstrap) -> Unit) {
        val baseUrl = ShellHost.baseUrl(this)
        Thread {
            runCatching { ShellApi.fetchBootstrap(baseUrl, CookieManager.getInstance().getCookie(baseUrl), BuildConfig.VERSION_CODE) }
                .onSuccess { runOnUiThread { if (!isDestroyed) then(it) } }
        }.start()
    }

    private fun started(bootstrap: ShellBootstrap) {
        // The native workspace is /Field/MyShift; another start page opens in the web view.
        val start = ShellHost.baseUrl(this) + bootstrap.startPath
        if (bootstrap.startPath != "/Field/MyShift" && web?.url != start) openWeb(bootstrap.startPath)
        register(bootstrap.geofences)
        update(bootstrap.release, false)
    }

    /** Installs an available release when asked, when required, or by the setting while not capturing. */
    private fun update(release: ShellRelease?, asked: Boolean) {
        val automatic = getSharedPreferences("tmc-shell", MODE_PRIVATE).getBoolean("automatic-updates", true)
        if (release?.updateAvailable != true) {
            if (asked) Toast.makeText(this, "TMC is up to date.", Toast.LENGTH_LONG).show()
        } else if (asked || release.updateRequired || (automatic && !screens.isCapturing())) {
            UpdateCoordinator.installUpdate(this, release)
        }
    }

    /** Registers each jobsite's geofence with the platform, in place of the previous bootstrap's. */
    private fun register(geofences: List<ShellFence>) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val manager = getSystemService(LocationManager::class.java)
        fences.forEach { manager.removeProximityAlert(it); it.cancel() }
        fences = geofences.map { fence ->
            val intent = Intent(this, PresenceReceiver::class.java).putExtra("projectId", fence.projectId).putExtra("label", fence.label)
            // Mutable, as the platform adds KEY_PROXIMITY_ENTERING to the intent.
            PendingIntent.getBroadcast(this, fence.projectId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                .also { manager.addProximityAlert(fence.latitude, fence.longitude, fence.radiusMeters.toFloat(), -1, it) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.tmc_environment_button, Menu.NONE, "Switch to ${otherMode()}")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.tmc_environment_button) return super.onOptionsItemSelected(item)
        // Starting again gives the gateway, the store and the web view the other base URL.
        ShellHost.setMode(this, otherMode())
        recreate()
        return true
    }

    private fun otherMode() = if (ShellHost.mode(this) == "staging") "production" else "staging"

    private fun takePhoto(file: File) {
        photo = file
        resultAccountId = screens.captureAccountId()
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        @Suppress("DEPRECATION")
        startActivityForResult(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), PHOTO
        )
    }

    private fun pickAttachment() {
        resultAccountId = screens.captureAccountId()
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        if (requestCode == PHOTO) photo?.let { screens.attach(it, "image/jpeg", resultAccountId) }
        val uri = data?.data
        if (requestCode == PICK && uri != null) {
            // The picked content is copied, as the other app's grant to read it ends with this result.
            val type = contentResolver.getType(uri) ?: "application/octet-stream"
            val file = screens.newAttachment(MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: "bin")
            contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            screens.attach(file, type, resultAccountId)
        }
    }

    /** Starts a voice note, or stops the one being recorded. */
    private fun recordVoice() {
        if (recorder != null) return finishVoice()
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), VOICE)
        }
        val file = screens.newAttachment("m4a")
        voiceAccountId = screens.captureAccountId()
        @Suppress("DEPRECATION")
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.path)
            prepare()
            start()
        }
        voice = file
    }

    private fun finishVoice() {
        val active = recorder ?: return
        recorder = null
        active.stop()
        active.release()
        voice?.let { screens.attach(it, "audio/mp4", voiceAccountId) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == VOICE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) recordVoice()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val view = web
        when {
            view == null -> if (!screens.onBack()) finish()
            view.canGoBack() -> view.goBack()
            else -> closeWeb()
        }
    }

    override fun onDestroy() {
        closeWeb()
        screens.dispose()
        super.onDestroy()
    }

    private companion object {
        const val PHOTO = 1
        const val PICK = 2
        const val VOICE = 3
        const val PLACES = 4
        /** The registered geofences' PendingIntents, kept for the process as the activity starts again. */
        var fences = emptyList<PendingIntent>()
    }
}
