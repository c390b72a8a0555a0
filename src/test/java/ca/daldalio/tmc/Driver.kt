package ca.daldalio.tmc

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.work.impl.WorkManagerImpl
import java.io.File
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stubs.Portal

/** Drives MainActivity as a user would: reads the screen's texts, clicks buttons, idles the main looper. */
open class Driver {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun startPortal() {
        Portal.reset()
        Portal.start()
        // Each test's app gets a WorkManager of its own, as a new process would.
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    }

    fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Starts the app and signs in on its sign-in screen; Today shows the account's name. */
    fun signIn(login: String = "ana", password: String = "field-pass-1", name: String = "Ana Torres") {
        start()
        idleUntil("the sign-in screen") { "Sign in" in texts() }
        fill(login, password)
        click("Sign in")
        idleUntil("Today") { name in texts() }
    }

    /** The production store's folder, and Ana's capture draft in it. */
    fun store() = File(activity.filesDir, "native-field/production")

    fun draft() = JSONObject(File(store(), "draft-acc-ana.json").readText())

    fun fill(login: String, password: String) {
        activity.findViewById<EditText>(R.id.tmc_native_login).setText(login)
        activity.findViewById<EditText>(R.id.tmc_native_password).setText(password)
    }

    /** Picks a tab of the bottom navigation. */
    fun tab(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles the main looper until the check holds, while the gateway works on its own thread. */
    fun idleUntil(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what; screen: ${texts()}; dialog: ${dialogMessage()}")
            Thread.sleep(10)
        }
    }

    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(root: View = activity.window.decorView): List<String> =
        views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun click(label: String, root: View = activity.window.decorView) {
        val button = views(root).firstOrNull { it is TextView && it.isShown && it.text.toString() == label }
            ?: throw AssertionError("No \"$label\" on screen: ${texts(root)}")
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /** Types the note into the open note dialog and confirms it. */
    fun confirm(note: String) {
        val dialog = dialog()!!
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(note)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks an item of the open list dialog. */
    fun choose(index: Int) {
        dialog()!!.listView.performItemClick(null, index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dialogMessage(): String? = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
