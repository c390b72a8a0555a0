/*
 * Builds a native field workspace for signed-in workers, with Today, Jobs, Capture and More tabs,
 * inside a scrolling column above a bottom navigation bar. Every network call goes through the
 * gateway on one background thread via run(). The success callback updates the shared state
 * (snapshot, details, draft, tab, selectedProject, offline) and then calls render(), which throws
 * away and rebuilds the whole screen from that state. The local store keeps a cached snapshot,
 * per-account capture drafts, attachment files and a queue of captures waiting to upload. The busy
 * flag allows one background task at a time and makes every button ignore clicks while it is set.
 * The host must call dispose() when the screen goes away.
 */
package ca.daldalio.tmc

import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The host supplies the callbacks. openWeb takes a site path, and sessionChanged runs after
 * sign-in, sign-out and each successful refresh. takePhoto receives a file the store created for
 * the camera to fill. Picked files and voice notes come back in through attach().
 */
internal class NativeFieldScreens(
    private val activity: AppCompatActivity,
    private val gateway: FieldGateway,
    private val openWeb: (String) -> Unit,
    private val sessionChanged: () -> Unit,
    private val checkUpdates: () -> Unit,
    private val takePhoto: (File) -> Unit,
    private val pickAttachment: () -> Unit,
    private val recordVoice: () -> Unit,
    private val finishVoice: () -> Unit
) {
    /**
     * With one thread, gateway calls run in the order they were submitted and never overlap, and
     * none of them runs on the UI thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The store is created per shell mode, so cached snapshots, drafts and queued captures belong
     * to that mode.
     */
    private val store = NativeFieldStore(activity, ShellHost.mode(activity))
    /**
     * ARGB text colours: ink is the default for titles, headings and body text, and muted is for
     * secondary lines.
     */
    private val ink = 0xff172a39.toInt()
    private val muted = 0xff586a79.toInt()
    /**
     * render() clears this container on every pass, and all the builder helpers add to it unless
     * they are given another parent.
     */
    private val content = LinearLayout(activity).apply {
        id = R.id.tmc_native_content
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(24))
    }
    /**
     * The four items below are the tabs render() switches on. An unknown id falls back to Today.
     */
    private val navigation = BottomNavigationView(activity).apply {
        id = R.id.tmc_native_navigation
        setBackgroundColor(Color.WHITE)
        labelVisibilityMode = BottomNavigationView.LABEL_VISIBILITY_LABELED
        menu.add(0, R.id.tmc_native_today, 0, "Today").setIcon(android.R.drawable.ic_menu_today)
        menu.add(0, R.id.tmc_native_jobs, 1, "Jobs").setIcon(android.R.drawable.ic_menu_agenda)
        menu.add(0, R.id.tmc_native_capture, 2, "Capture").setIcon(android.R.drawable.ic_menu_camera)
        menu.add(0, R.id.tmc_native_more, 3, "More").setIcon(android.R.drawable.ic_menu_manage)
        // Switching tab closes any open ticket and job selection, so the new tab opens at its top
        // level. Code elsewhere switches tabs by setting selectedItemId, which relies on this
        // listener to update state and render.
        setOnItemSelectedListener {
            tab = it.itemId
            details = null
            selectedProject = null
            render()
            true
        }
    }
    /**
     * Holds the id of the current bottom-navigation item, and starts on Today.
     */
    private var tab = R.id.tmc_native_today
    /**
     * The last account payload, either from the server or from the cache. While it is null the
     * login screen shows and the navigation is hidden.
     */
    private var snapshot: JSONObject? = null
    /**
     * The loaded ticket. When it is non-null, render() shows the ticket instead of the current
     * tab.
     */
    private var details: JSONObject? = null
    /**
     * The capture draft for the snapshot's account. It is written through to the store on every
     * change.
     */
    private var draft: JSONObject? = null
    /**
     * Set while a background task runs. refresh, syncCaptures, action and every button click check
     * it before doing anything.
     */
    private var busy = false
    /**
     * True when the snapshot came from the cache after a failed refresh. Server actions are
     * disabled while it is set.
     */
    private var offline = false
    /**
     * The id of the job picked in the Jobs tab. When it is null, Jobs lists the projects.
     */
    private var selectedProject: String? = null
    private var disposed = false
    /**
     * Points at the capture note field. It is cleared at the start of each render because the old
     * view is discarded.
     */
    private var noteEditor: TextInputEditText? = null

    /**
     * The root view the host displays. The scroll view uses height 0 with weight 1, so it takes
     * all the space above the navigation bar.
     */
    val view: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(0xfff2f5f8.toInt())
        addView(ScrollView(activity).apply { isFillViewport = true; addView(content) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(navigation)
    }

    init {
        // snapshot is still null here, so the login screen shows until refresh() succeeds.
        render()
    }

    /**
     * shutdownNow interrupts any running call. Callbacks posted after this point are dropped
     * because run() checks disposed.
     */
    fun dispose() {
        disposed = true
        executor.shutdownNow()
    }

    /**
     * Asks the gateway for the session and, only if it reports signedIn, for the snapshot. The
     * result drives one of four outcomes: fresh data, signed out, a redirect to the web, or
     * offline fallback.
     */
    fun refresh() {
        if (busy || disposed) return
        busy = true
        // The placeholder appears only on first load. Later refreshes leave the current screen
        // visible until the result arrives.
        if (snapshot == null) {
            content.removeAllViews()
            title("Your field workspace")
            text("Connecting to TMC…")
        }
        run({
            // A null result means signed out. The success path then clears the cached snapshot and
            // renders the login screen.
            if (!gateway.session().optBoolean("signedIn")) null else gateway.snapshot()
        }, {
            // busy is cleared before syncCaptures runs, because syncCaptures returns early while
            // busy is set. The quiet sync (false) uploads queued captures without a toast or
            // error.
            busy = false; offline = false; details = null; snapshot = it
            if (it == null) store.clearSnapshot() else store.saveSnapshot(it)
            draft = it?.let { value -> store.draft(value.getString("accountId")) }; render(); sessionChanged(); if (it != null) syncCaptures(false)
        }, { error ->
            busy = false
            // Not-found and redirect statuses drop back to the login state and open the web shift
            // page instead.
            if (error is FieldApiException && error.status in listOf(404, 302, 303, 307, 308)) { snapshot = null; render(); openWeb("/Field/MyShift"); return@run }
            // Authorization failures also forget the cached snapshot. The user goes to the
            // server-provided nextPath if there is one, otherwise they see the error text.
            if (error is FieldApiException && error.status in listOf(401, 403)) { snapshot = null; store.clearSnapshot(); render(); if (error.nextPath.isNotBlank()) openWeb(error.nextPath) else showError(error.message ?: ""); return@run }
            // Any other failure falls back to the cached snapshot in offline mode, and loads that
            // account's draft. The error dialog appears only when nothing was cached.
            snapshot = store.snapshot(); offline = true; draft = snapshot?.let { store.draft(it.getString("accountId")) }; render()
            if (snapshot == null) showError("TMC is unavailable. You can retry or open the web workspace.")
        })
    }

    /**
     * Back works in three levels: first close a ticket or job selection, then return to Today (the
     * navigation listener renders), and otherwise return false so the host handles it.
     */
    fun onBack(): Boolean = if (details != null || selectedProject != null) { details = null; selectedProject = null; render(); true } else if (tab != R.id.tmc_native_today) { navigation.selectedItemId = R.id.tmc_native_today; true } else false

    /**
     * Returns null when there is no draft or its accountId is blank.
     */
    fun captureAccountId(): String? = draft?.optString("accountId")?.takeIf(String::isNotBlank)

    /**
     * The host delivers a camera, picker or voice file here. Files the store does not own are
     * ignored. originalAccountId lets a result that arrives after the account changed still reach
     * the draft of the account that started it.
     */
    fun attach(file: File, contentType: String, originalAccountId: String? = null) {
        if (!store.ownsAttachment(file)) return
        val accountId = originalAccountId ?: captureAccountId() ?: return
        // The in-memory draft is used only when it belongs to the same account. Otherwise that
        // account's stored draft is loaded and updated.
        val activeDraft = draft?.takeIf { it.optString("accountId") == accountId } ?: store.draft(accountId)
        // A draft holds one attachment. The previous file is deleted unless it is the same file
        // being attached again.
        store.attachment(activeDraft)?.takeIf { it != file }?.delete()
        activeDraft.put("attachment", file.name).put("contentType", contentType); store.saveDraft(activeDraft)
        // The UI jumps to Capture only when the attachment belongs to the account on screen.
        // Otherwise the change is only saved.
        if (snapshot?.optString("accountId") == accountId) { draft = activeDraft; navigation.selectedItemId = R.id.tmc_native_capture; render() }
    }

    fun newAttachment(extension: String): File = store.newAttachment(extension)

    /**
     * True while the Capture tab is selected or any background task is running.
     */
    fun isCapturing() = tab == R.id.tmc_native_capture || busy

    /**
     * Rebuilds the whole screen from state in priority order: login when there is no snapshot,
     * then the offline banner, then an open ticket, then the selected tab.
     */
    private fun render() {
        if (disposed) return
        noteEditor = null; content.removeAllViews(); navigation.visibility = if (snapshot == null) View.GONE else View.VISIBLE
        val account = snapshot
        if (account == null) { renderLogin(); return }
        if (offline) text("Offline · showing saved records from ${format(account.optString("cachedAtUtc"))}.", muted)
        details?.let { renderTicket(it); return }
        when (tab) {
            R.id.tmc_native_jobs -> renderJobs()
            R.id.tmc_native_capture -> renderCapture()
            R.id.tmc_native_more -> renderMore()
            else -> renderToday()
        }
    }

    /**
     * Sign-in form plus fallbacks to the web workspace and a retry of refresh().
     */
    private fun renderLogin() {
        title("TMC field workspace")
        text("Sign in with your TMC account. Your jobs, timecards and company pages use the same sign-in.")
        val login = input("Username or email", R.id.tmc_native_login)
        val password = TextInputLayout(activity).apply {
            hint = "Password"
            endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
            addView(TextInputEditText(activity).apply { id = R.id.tmc_native_password; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD })
        }
        content.addView(password, margins())
        button("Sign in", R.id.tmc_native_sign_in) {
            val user = login.text?.toString().orEmpty()
            val pass = password.editText?.text?.toString().orEmpty()
            // Empty fields are rejected before any network call is made.
            if (user.isBlank() || pass.isBlank()) { showError("Enter your username/email and password."); return@button }
            busy = true
            run({ gateway.login(user, pass) }, {
                password.editText?.text?.clear()
                busy = false
                // A nextPath from the server sends the user to the web. Otherwise refresh() loads
                // the snapshot. sessionChanged runs in both cases.
                if (it.optString("nextPath").isNotBlank()) openWeb(it.getString("nextPath")) else refresh(); sessionChanged()
            }, { busy = false; showError(it.message ?: "Sign-in could not be completed.") })
        }
        button("Open web workspace") { openWeb("/Field/MyShift") }
        button("Retry connection", R.id.tmc_native_refresh) { refresh() }
    }

    /**
     * Shows the current shift card, assigned tasks and recent timecards. It reads context from the
     * non-null snapshot that render() guarantees.
     */
    private fun renderToday() {
        title("Today")
        text(snapshot!!.optString("displayName"), muted)
        val context = snapshot!!.getJSONObject("context")
        val shift = context.optJSONObject("shift")
        card().scope {
            // With no shift object the card offers Start shift. With one it shows progress, an
            // activity change and End shift.
            if (shift == null) {
                heading("Ready to start your day", this)
                text("Start your shift when work begins.", parent = this)
                button("Start shift", R.id.tmc_native_clock, enabled = !offline && !busy, parent = this) { noteDialog("Start shift", "Optional start note") { note -> action("/shifts/start", JSONObject().put("note", note)) } }
            } else {
                heading("Shift in progress", this)
                text("Started ${format(shift.optString("startedAtUtc"))}", parent = this)
                // The open segment is the last one whose endedAtUtc is null. It shows as kind and
                // job, for example "Work · Main St".
                val segment = array(context, "segments").lastOrNull { it.isNull("endedAtUtc") }
                segment?.let { text("${it.optString("kind")} · ${projectName(it.optString("projectId"))}", parent = this) }
                button("Change activity", enabled = !offline && !busy, parent = this) { chooseActivity(shift) }
                button("End shift", R.id.tmc_native_clock, enabled = !offline && !busy, parent = this) { noteDialog("End shift", "Optional end note") { note -> action("/shifts/${shift.getString("id")}/end", JSONObject().put("note", note)) } }
            }
        }
        heading("Assigned to you")
        val assigned = array(context, "assignedWorkItems")
        if (assigned.isEmpty()) text("No open tasks assigned to you. Jobs contains the available work.")
        assigned.forEach(::taskCard)
        heading("Recent timecards")
        val cards = array(snapshot!!, "timecards")
        if (cards.isEmpty()) text("Your timecards will appear here after you start a shift.")
        // At most 10 timecards are listed. Only those with status Ended can be submitted, after a
        // confirmation dialog.
        cards.take(10).forEach { shiftCard -> card().scope {
            heading("${format(shiftCard.optString("startedAtUtc"))} · ${shiftCard.optString("status")}", this)
            text("${format(shiftCard.optString("endedAtUtc"))}${duration(shiftCard)}", parent = this)
            if (shiftCard.optString("endNote").isNotBlank()) text(shiftCard.getString("endNote"), parent = this)
            if (shiftCard.optString("status") == "Ended") button("Submit timecard", enabled = !offline && !busy, parent = this) {
                AlertDialog.Builder(activity).setTitle("Submit this timecard?").setMessage("Review the recorded start and end times before submitting.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Submit") { _, _ -> action("/shifts/${shiftCard.getString("id")}/submit") }.show()
            }
        } }
        button("Refresh", R.id.tmc_native_refresh) { refresh() }
    }

    /**
     * Works on two levels: with no selectedProject it lists project cards, and with one it lists
     * that job's tasks.
     */
    private fun renderJobs() {
        title(selectedProject?.let { projectName(it) } ?: "Jobs")
        val context = snapshot!!.getJSONObject("context")
        val projects = array(context, "projects")
        if (selectedProject == null) {
            if (projects.isEmpty()) text("No active jobs are available for this company.")
            // Code and lifecycle status are joined with " · ". Blank values are dropped, so a
            // project with no code shows only its status.
            projects.forEach { project -> card().scope { heading(project.optString("name"), this); text(listOf(project.optString("code"), project.optString("lifecycleStatus")).filter(String::isNotBlank).joinToString(" · "), parent = this); button("View work", parent = this) { selectedProject = project.getString("id"); render() } } }
            return
        }
        // Combines the open work items with the assigned ones and removes duplicates by id. The
        // first copy is kept, so the workItems entry wins. The list is then narrowed to the
        // selected job.
        val tasks = (array(context, "workItems") + array(context, "assignedWorkItems")).distinctBy { it.getString("id") }.filter { it.optString("projectId") == selectedProject }
        if (tasks.isEmpty()) text("There are no open work tickets for this job.")
        tasks.forEach(::taskCard)
        // The id is read first because switching to the Capture tab runs the navigation listener,
        // which clears selectedProject. As with the job picker, a change of job drops the draft's
        // task and place.
        button("Add job note") { val id = selectedProject; navigation.selectedItemId = R.id.tmc_native_capture; if (id != draft?.optString("projectId")) { draft?.remove("workItemId"); draft?.remove("phazeId") }; draft?.put("projectId", id); draft?.let { store.saveDraft(it) }; render() }
    }

    /**
     * Builds a task card with name, job, state and location. Its button loads the full ticket.
     */
    private fun taskCard(task: JSONObject) = card().scope {
        heading(task.optString("name"), this); text("${projectName(task.optString("projectId"))} · ${task.optString("state")}", parent = this); text(location(task), muted, this)
        button("Instructions and progress", parent = this) { loadTicket(task) }
    }

    private fun loadTicket(task: JSONObject) {
        // Tickets are always fetched live, never from the cache, so offline mode refuses to open
        // them.
        if (offline) { showError("Connect to load this ticket's current instructions."); return }
        busy = true
        run({ gateway.ticket(task.getString("projectId"), task.getString("id")) }, { details = it; busy = false; render() }, { busy = false; showError(it.message ?: "The ticket could not be loaded.") })
    }

    /**
     * Shows a loaded ticket. Start work needs an open shift. Complete and block appear only for
     * tasks assigned to this user.
     */
    private fun renderTicket(ticket: JSONObject) {
        val task = ticket.getJSONObject("workItem")
        title(task.optString("name"))
        text(location(task), muted)
        text("${projectName(task.optString("projectId"))} · ${task.optString("state")}")
        // Checks whether the ticket's task is in the user's assigned list, which decides whether
        // Complete and Report blocker appear.
        val assigned = array(snapshot!!.getJSONObject("context"), "assignedWorkItems").any { it.optString("id") == task.getString("id") }
        snapshot!!.getJSONObject("context").optJSONObject("shift")?.let { shift ->
            button("Start work on this task", enabled = !offline && !busy) { action("/shifts/${shift.getString("id")}/activity", JSONObject().put("kind", "Work").put("projectId", task.getString("projectId")).put("workItemId", task.getString("id"))) }
        }
        if (assigned) {
            button("Complete task", enabled = !offline && !busy) { noteDialog("Complete task", "Optional completion note") { note -> action("/tasks/${task.getString("id")}/complete", JSONObject().put("note", note)) } }
            // The blocker note is required. A blank note shows an error, and no request is sent.
            button("Report blocker", enabled = !offline && !busy) { noteDialog("Report blocker", "What is stopping the work?") { note -> if (note.isBlank()) showError("Describe the blocker.") else action("/tasks/${task.getString("id")}/block", JSONObject().put("note", note)) } }
        }
        // Puts the task's job and id on the draft before Capture renders, so the capture is filed
        // against this ticket.
        button("Add note or photo") { navigation.selectedItemId = R.id.tmc_native_capture; draft?.put("projectId", task.getString("projectId"))?.put("workItemId", task.getString("id")); draft?.let(store::saveDraft); render() }
        heading("Work instructions")
        val drawings = array(ticket, "instructions")
        val standards = array(ticket, "standardInstructions")
        if (drawings.isEmpty() && standards.isEmpty()) text("No instructions are attached to this ticket yet.")
        // For each instruction that has a definition, prints its non-blank summary, procedure and
        // applicability in that order.
        drawings.forEach { item -> item.optJSONObject("definition")?.let { definition -> card().scope { heading(definition.optString("name"), this); listOf("summary", "procedure", "applicability").forEach { key -> definition.optString(key).takeIf(String::isNotBlank)?.let { text(definition.getString(key), parent = this) } } } } }
        standards.forEach { standard -> card().scope { heading(standard.optString("title"), this); text(standard.optString("body"), parent = this) } }
        if (array(ticket, "acceptanceCriteria").isNotEmpty()) { heading("Check before completing"); array(ticket, "acceptanceCriteria").forEach { text("• ${it.optString("text")}") } }
        if (array(ticket, "dependencies").isNotEmpty()) { heading("Related work"); array(ticket, "dependencies").forEach { text("${it.optString("name")} · ${it.optString("state")}") } }
        // Only the first 10 field notes are shown.
        array(ticket, "fieldNotes").take(10).forEach { note -> card().scope { text(note.optString("text"), parent = this) } }
    }

    /**
     * Edits the account's capture draft. Each change is saved at once, and Save moves the draft
     * into the upload queue.
     */
    private fun renderCapture() {
        title("Capture")
        text("Add a job note, photo or voice recording. Captures stay on this phone until TMC confirms they are saved.")
        // Loads the draft lazily, for example after sign-in or after a previous capture was
        // queued.
        if (draft == null) draft = store.draft(snapshot!!.getString("accountId"))
        val activeDraft = draft!!
        val context = snapshot!!.getJSONObject("context")
        val projects = array(context, "projects")
        val projectNames = listOf("Company knowledge") + projects.map { it.optString("name") }
        Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, projectNames)
            // The spinner index is the project index plus one, because slot 0 is company
            // knowledge. A draft with no matching project gives -1 + 1 = 0, which selects company
            // knowledge.
            val current = projects.indexOfFirst { it.optString("id") == activeDraft.optString("projectId") }
            setSelection(current + 1)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Position 0 is company knowledge, which has no project
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { val project = if (position == 0) "" else projects[position - 1].getString("id"); if (project != activeDraft.optString("projectId")) { activeDraft.put("projectId", project).remove("workItemId"); activeDraft.remove("phazeId") }; store.saveDraft(activeDraft) }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }.also { content.addView(it, margins()) }
        input("What did you learn or observe?", R.id.tmc_native_note, multiline = true).apply {
            setText(activeDraft.optString("note"))
            // Every keystroke copies the note into the draft and persists it, so the text survives
            // leaving the tab.
            addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun afterTextChanged(s: Editable?) = Unit; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { activeDraft.put("note", s?.toString().orEmpty()); store.saveDraft(activeDraft) } })
            noteEditor = this
        }
        store.attachment(activeDraft)?.let { current ->
            val voice = activeDraft.optString("contentType").startsWith("audio/")
            // The size uses whole kilobytes by integer division, so 1,536 bytes shows as 1 KB.
            text("Attached: ${if (voice) "voice recording" else "photo or file"} · ${current.length() / 1024} KB")
            // Removing the attachment deletes the file as well as clearing its fields in the
            // draft.
            button("Remove attachment") { current.delete(); activeDraft.remove("attachment"); activeDraft.remove("contentType"); store.saveDraft(activeDraft); render() }
        }
        // The store creates a fresh file for the camera. The finished photo comes back through
        // attach().
        button("Take photo") { takePhoto(store.newAttachment("jpg")) }
        button("Choose photo or file") { pickAttachment() }
        button("Record / stop voice note") { recordVoice() }
        // A note is required before saving. finishVoice is called first, so an active recording
        // ends before the draft is queued.
        button("Save capture", R.id.tmc_native_save_capture, enabled = !busy) {
            if (activeDraft.optString("note").isBlank()) { showError("Add a short description before saving."); return@button }
            finishVoice()
            // If queuing throws, the draft stays as it is and the message is shown.
            try { store.enqueue(activeDraft) } catch (error: Exception) { showError(error.message.orEmpty()); return@button }
            draft = store.draft(snapshot!!.getString("accountId"))
            render()
            // This line is added after render(), so the confirmation appears at the bottom of the
            // rebuilt Capture screen.
            text("Capture saved on this phone. ${if (offline) "It will sync when you reconnect." else "Sending to TMC…"}")
            if (!offline) syncCaptures(true)
        }
    }

    /**
     * Shows links to web pages, the pending-capture queue, update settings and sign-out for the
     * signed-in account.
     */
    private fun renderMore() {
        title("More")
        text("${snapshot!!.optString("displayName")} · ${snapshot!!.optString("role")}", muted)
        button("Company workspace") { openWeb("/") }
        button("Company knowledge") { openWeb("/Knowledge/Index") }
        // The crew board link appears only for the Owner, Manager and Reviewer roles.
        if (snapshot!!.optString("role") in listOf("Owner", "Manager", "Reviewer")) button("Crew board") { openWeb("/Field/Board") }
        button("My account") { openWeb("/Account/Security") }
        // Lists the current account's queued captures, each note cut to its first 100 characters.
        val pending = store.queued(snapshot!!.getString("accountId"))
        heading("Pending captures · ${pending.size}")
        pending.forEach { text(it.optString("note").take(100), muted) }
        if (pending.isNotEmpty()) button("Sync pending captures", enabled = !busy && !offline) { syncCaptures(true) }
        heading("App updates")
        text("Version ${BuildConfig.VERSION_NAME} · ${ShellHost.mode(activity)}", muted)
        val preferences = activity.getSharedPreferences("tmc-shell", android.content.Context.MODE_PRIVATE)
        SwitchMaterial(activity).apply {
            // Automatic updates default to on when the preference has never been saved.
            text = "Automatically install app updates"; isChecked = preferences.getBoolean("automatic-updates", true)
            setOnCheckedChangeListener { _, value -> preferences.edit().putBoolean("automatic-updates", value).apply() }
        }.also { content.addView(it, margins()) }
        text("TMC checks for releases automatically. Android may ask you to allow installation. Updates preserve your account and saved captures.", muted)
        // A stored update error is shown in its own colour until the preference no longer holds
        // it.
        preferences.getString("update-error", null)?.let { text(it, 0xff9a4d0d.toInt()) }
        button("Check for updates") { checkUpdates() }
        button("Refresh", R.id.tmc_native_refresh) { refresh() }
        // Local sign-out runs whether the server logout succeeds or fails.
        button("Sign out") { AlertDialog.Builder(activity).setTitle("Sign out?").setMessage("Pending captures stay on this phone and can sync when this account signs in again.").setNegativeButton("Cancel", null).setPositiveButton("Sign out") { _, _ -> run({ gateway.logout() }, { signOutLocal() }, { signOutLocal() }) }.show() }
    }

    /**
     * Clears the login cookies and local session state, then shows the login screen.
     */
    private fun signOutLocal() {
        val url = ShellHost.baseUrl(activity)
        // Expire the auth cookie and its numbered chunks
        CookieManager.getInstance().getCookie(url).orEmpty().split(';').map { it.substringBefore('=').trim() }.filter { it == "Tmc.Auth" || it.matches(Regex("Tmc\\.AuthC[0-9]+")) }.forEach { CookieManager.getInstance().setCookie(url, "$it=; Path=/; Max-Age=0; Secure; HttpOnly") }
        // flush persists the expired cookies. Only the cached snapshot is cleared in the store
        // here, and the capture queue is not touched.
        CookieManager.getInstance().flush(); store.clearSnapshot(); snapshot = null; draft = null; details = null; render(); sessionChanged()
    }

    /**
     * Uploads the current account's queued captures one by one. showResult decides whether the
     * outcome is reported with a toast or an error dialog.
     */
    private fun syncCaptures(showResult: Boolean) {
        if (busy || disposed) return
        val account = snapshot?.getString("accountId") ?: return
        if (offline) return
        val pending = store.queued(account)
        if (pending.isEmpty()) return
        busy = true
        run({
            pending.forEach { capture ->
                // Captures only upload to the account that made them
                val session = gateway.session()
                if (!session.optBoolean("signedIn") || session.optString("accountId") != account) throw FieldApiException(401, "Sign in to the capture's original account to sync it.")
                gateway.capture(capture, store.attachment(capture))
                // A capture is marked complete only after its upload returns, so a failed upload
                // leaves that capture and all later ones queued.
                store.complete(capture)
            }
            // Any failure throws before this line, so reaching it means every pending capture was
            // sent.
            pending.size
        }, {
            busy = false
            // More is re-rendered so its pending list reflects the uploads.
            if (tab == R.id.tmc_native_more) render()
            if (showResult) Toast.makeText(activity, "$it capture(s) saved to TMC", Toast.LENGTH_LONG).show()
        }, {
            busy = false
            if (showResult) showError("The capture remains safely on this phone. Reconnect and sync it from More.")
        })
    }

    /**
     * A Work activity needs a job chosen in a second dialog. The other kinds are sent with only
     * their kind.
     */
    private fun chooseActivity(shift: JSONObject) {
        val options = arrayOf("Work", "Break", "Travel", "Other")
        AlertDialog.Builder(activity).setTitle("Current activity").setItems(options) { _, index ->
            val kind = options[index]
            val projects = array(snapshot!!.getJSONObject("context"), "projects")
            if (kind == "Work") {
                if (projects.isEmpty()) { showError("Activate a job before starting a work activity."); return@setItems }
                AlertDialog.Builder(activity).setTitle("Choose job").setItems(projects.map { it.optString("name") }.toTypedArray()) { _, jobIndex -> action("/shifts/${shift.getString("id")}/activity", JSONObject().put("kind", kind).put("projectId", projects[jobIndex].getString("id"))) }.show()
            } else action("/shifts/${shift.getString("id")}/activity", JSONObject().put("kind", kind))
        }.show()
    }

    /**
     * Posts a shift or task action. On success it reloads the snapshot. busy is cleared first so
     * refresh() is not refused.
     */
    private fun action(path: String, payload: JSONObject = JSONObject()) {
        if (busy || offline) return
        busy = true
        run({ gateway.action(path, payload) }, { busy = false; refresh() }, { busy = false; showError(it.message ?: "This action was not confirmed. Refresh before trying again.") })
    }

    private fun <T> run(work: () -> T, success: (T) -> Unit, failure: (Exception) -> Unit) {
        // The work runs on the executor, and the result or Exception is posted back to the UI
        // thread. Callbacks are skipped once disposed. Errors that are not Exceptions are not
        // caught.
        executor.execute { try { val result = work(); activity.runOnUiThread { if (!disposed) success(result) } } catch (error: Exception) { activity.runOnUiThread { if (!disposed) failure(error) } } }
    }

    /**
     * Falls back to "Company" when the id matches no project, for example a blank projectId.
     */
    private fun projectName(id: String) = snapshot?.optJSONObject("context")?.let { array(it, "projects").firstOrNull { project -> project.optString("id") == id }?.optString("name") } ?: "Company"
    /**
     * Walks up from the task's first target phaze through parentPhazeId links. The seen set stops
     * cycles, and ProjectRoot is left out. A parent of "null" (a JSON null read as a string) ends
     * the walk. A Room under Floor 2 under the root gives "Floor 2 › Room".
     */
    private fun location(task: JSONObject): String {
        val all = snapshot?.optJSONObject("context")?.let { array(it, "phazes") } ?: emptyList()
        var current = task.optJSONArray("targetPhazeIds")?.optString(0).orEmpty()
        val path = mutableListOf<String>(); val seen = mutableSetOf<String>()
        while (current.isNotBlank() && seen.add(current)) { val element: JSONObject? = all.firstOrNull { it.optString("id") == current }; if (element == null) break; if (element.optString("type") != "ProjectRoot") path.add(element.optString("name")); current = element.optString("parentPhazeId"); if (current == "null") current = "" }
        return path.asReversed().joinToString(" › ").ifBlank { "Project-wide" }
    }
    /**
     * For 125 minutes this gives " · 2h 5m". A missing or unparseable end gives an empty string.
     */
    private fun duration(shift: JSONObject): String { return try { val elapsed = Duration.between(Instant.parse(shift.getString("startedAtUtc")), Instant.parse(shift.getString("endedAtUtc"))); " · ${elapsed.toMinutes() / 60}h ${elapsed.toMinutes() % 60}m" } catch (_: Exception) { "" } }
    /**
     * Formats in the device's time zone. Unparseable blank or "null" values read "Still open", and
     * any other text is shown as it is.
     */
    private fun format(value: String): String { return try { DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(ZoneId.systemDefault()).format(Instant.parse(value)) } catch (_: Exception) { value.ifBlank { "Still open" }.takeUnless { it == "null" } ?: "Still open" } }
    /**
     * Non-object entries in the array are skipped.
     */
    private fun array(obj: JSONObject, key: String): List<JSONObject> { val values = obj.optJSONArray(key) ?: return emptyList(); return (0 until values.length()).mapNotNull(values::optJSONObject) }
    /**
     * Rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 + 0.5, which gives 8 px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density + 0.5f).toInt()
    private fun margins() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(5), 0, dp(5)) }
    private fun title(value: String) { content.addView(TextView(activity).apply { text = value; textSize = 27f; setTextColor(ink); setPadding(0, dp(5), 0, dp(8)); setTypeface(typeface, Typeface.BOLD) }) }
    private fun heading(value: String, parent: LinearLayout = content) { parent.addView(TextView(activity).apply { text = value; textSize = 19f; setTextColor(ink); setPadding(0, dp(10), 0, dp(6)); setTypeface(typeface, Typeface.BOLD) }) }
    /**
     * Blank text adds no view, so missing optional fields simply disappear.
     */
    private fun text(value: String, color: Int = ink, parent: LinearLayout = content) { if (value.isBlank()) return; parent.addView(TextView(activity).apply { text = value; textSize = 16f; setTextColor(color); setPadding(0, dp(3), 0, dp(6)); setTextIsSelectable(true) }) }
    /**
     * Returns the inner column, which is already added to content inside a card, so callers add
     * their rows to the returned layout.
     */
    private fun card() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(6), dp(16), dp(12)) }.also { card -> content.addView(MaterialCardView(activity).apply { radius = dp(14).toFloat(); cardElevation = dp(1).toFloat(); setCardBackgroundColor(Color.WHITE); addView(card) }, margins()) }
    /**
     * The enabled state is fixed at render time. Clicks are still ignored while busy, even on
     * enabled buttons.
     */
    private fun button(label: String, id: Int = View.NO_ID, enabled: Boolean = true, parent: LinearLayout = content, action: () -> Unit) = MaterialButton(activity).apply { text = label; isAllCaps = false; this.id = id; minHeight = dp(52); isEnabled = enabled; setOnClickListener { if (!busy) action() } }.also { parent.addView(it, margins()) }
    /**
     * Returns the inner edit field, already wrapped in a labelled TextInputLayout and added to the
     * parent.
     */
    private fun input(label: String, id: Int = View.NO_ID, multiline: Boolean = false, parent: LinearLayout = content) = TextInputEditText(activity).apply { this.id = id; textSize = 16f; if (multiline) { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES; minLines = 4; gravity = Gravity.TOP } else inputType = InputType.TYPE_CLASS_TEXT }.also { field -> parent.addView(TextInputLayout(activity).apply { hint = label; addView(field) }, margins()) }
    /**
     * Confirm passes the field text, which may be blank, to save. Cancel does nothing.
     */
    private fun noteDialog(title: String, hint: String, save: (String) -> Unit) { val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }; val field = input(hint, multiline = true, parent = layout); AlertDialog.Builder(activity).setTitle(title).setView(layout).setNegativeButton("Cancel", null).setPositiveButton("Confirm") { _, _ -> save(field.text.toString()) }.show() }
    /**
     * Dialogs are suppressed after dispose.
     */
    private fun showError(message: String) { if (!disposed) AlertDialog.Builder(activity).setTitle("TMC").setMessage(message).setPositiveButton("OK", null).show() }
    /**
     * Runs the block with the layout as receiver, so the helpers inside can pass it as this.
     */
    private inline fun LinearLayout.scope(block: LinearLayout.() -> Unit) { block() }
}
