package app.telnetia.testing

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import app.telnetia.TelnetiaApplication
import app.telnetia.wallet.WalletRefresher
import app.telnetia.wallet.WalletStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.internal.DoNotInstrument
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Plays the device's part for the app inside Robolectric, for the driver and the tests: starts the launcher
 * activity from the manifest, follows the activities the app starts (a back stack: a finished activity is
 * popped and its result handed back), delivers a person's taps, typing and back presses, answers what a
 * device would answer from outside the app (the Google account picker, permission requests), and tells
 * what the screen shows.
 *
 * Robolectric's main looper is PAUSED: after each action the main looper is idled, and background work
 * (coroutines on Dispatchers.IO calling the local server) is waited for with a short bounded poll. Time
 * on the main looper (postDelayed, delay on Dispatchers.Main) only moves with [waitFor].
 *
 * Not instrumented where the app's package is (the Driver): its bounded waits read the real time.
 */
@DoNotInstrument
class Device private constructor() {

    private enum class State { CREATED, RESUMED, PAUSED, STOPPED }

    /** One activity of the back stack; [requester] started it for a result with [request]. */
    private class Entry(
        val controller: ActivityController<out Activity>,
        val requester: Activity?,
        val request: Intent?,
    ) {
        val activity: Activity get() = controller.get()
        var state = State.CREATED
    }

    /** A start for a result that no activity of the app answers (Google sign-in): the person answers it. */
    private class Outside(val requester: Activity, val request: Intent)

    val app: Application = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<Entry>()
    private var outside: Outside? = null
    private var permissions: Outside? = null
    private var toastsSeen = 0
    /** What happened since the last [screen] that the screen itself does not show. */
    private val notes = ArrayList<String>()
    private val runningSince = HashMap<Thread, Long>()
    /** The app's services that are running, by class name. */
    private val services = HashMap<String, ServiceController<out Service>>()
    private var serviceStarts = 0
    /** Whether animation frames wait for the clock because the app is recording ([holdFramesWhileRecording]). */
    private var framesHeld = false

    /** The activity on top, or null when the app has no activity left. */
    val activity: Activity? get() = stack.lastOrNull()?.activity

    /** The toasts shown so far, oldest first. */
    val toasts: List<String> get() = shadowOf(app).shownToasts.map { toastText(it) }

    /** The texts of the dialogs that are showing now, one list per dialog. */
    val dialogs: List<List<String>> get() = openDialogs().map { d -> texts(d.window!!.decorView).map { it.second } }

    /** Every visible text of the top activity (or of the open dialogs over it), in screen order. */
    val texts: List<String> get() = shownRoots().flatMap { texts(it) }.map { it.second }

    /** What a person cannot do on the screen as it is (nothing of that name, no request waiting...). */
    class Refused(message: String) : Exception(message)

    companion object {
        /** Starts the app from its MAIN/LAUNCHER activity, as a tap on its icon would. */
        fun launch(): Device = Device().apply {
            clockOffsetMs = 0L
            // a new process for FileProvider too: the roots it keeps statically name an earlier test's data dir
            ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").let { synchronized(it) { it.clear() } }
            launchApp()
        }

        /** How far [clock] has moved the time on; the alarms, jobs and work that [work] runs count from it. */
        private var clockOffsetMs = 0L

        /**
         * The wall-clock time the app reads now, and the host WorkManager's clock ([startHostWorkManager]):
         * Robolectric redirects `System.currentTimeMillis()` to SystemClock only in the classes it instruments,
         * and the app's are instrumented only where a test asks (the Driver's `instrumentedPackages`, which also
         * sets SystemClock to the real time before the app starts).
         */
        fun appTime(): Long =
            if (ConfigurationRegistry.get(Config::class.java).instrumentedPackages.any { TelnetiaApplication::class.java.name.startsWith(it) })
                ShadowSystem.currentTimeMillis()
            else System.currentTimeMillis() + clockOffsetMs
    }

    /** Closes every activity and starts the launcher activity again (the app opened a second time). */
    fun launchApp() {
        closeAll()
        val pm = app.packageManager
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = pm.queryIntentActivities(main, 0).firstOrNull()
            ?: error("the manifest declares no MAIN/LAUNCHER activity")
        start(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            requester = null,
        )
        settle()
    }

    /**
     * Taps the shown view whose resource id name or text is [target] (text: exact, else contained); of
     * several, the [nth] in screen order.
     */
    fun tap(target: String, nth: Int = 1) {
        val view = find(target, nth) ?: throw Refused("nothing to tap: $target" + if (nth > 1) "#$nth" else "")
        val clickable = generateSequence(view) { it.parent as? View }
            .firstOrNull { it.isClickable || it.hasOnClickListeners() || it.parent is AdapterView<*> }
            ?: throw Refused("not tappable: $target")
        if (!clickable.isEnabled) throw Refused("disabled: $target")
        val list = clickable.parent as? AdapterView<*>
        if (list != null && !clickable.isClickable) {
            val pos = list.getPositionForView(clickable)
            list.performItemClick(clickable, pos, list.getItemIdAtPosition(pos))
        } else {
            clickable.performClick()
        }
        settle()
    }

    /** Replaces the text of the shown EditText whose id name (or hint) is [target]; of several, the [nth]. */
    fun type(target: String, text: String, nth: Int = 1) {
        val edit = shownRoots().flatMap { all(it) }.filterIsInstance<EditText>().filter { it.isShown }
            .filter { idName(it) == target || it.hint?.toString().equals(target, ignoreCase = true) }.getOrNull(nth - 1)
            ?: throw Refused("no field: $target" + if (nth > 1) "#$nth" else "")
        if (!edit.isEnabled) throw Refused("disabled: $target")
        edit.requestFocus()
        edit.setText(text)
        settle()
    }

    /**
     * The back key: cancels the permission dialog or the outside screen that waits for an answer, else
     * closes the open dialog, else goes to the top activity.
     */
    fun back() {
        val pending = permissions ?: outside
        val dialog = openDialogs().lastOrNull()
        when {
            pending != null -> {
                if (pending === permissions) permissions = null else outside = null
                shadowOf(pending.requester).receiveResult(pending.request, Activity.RESULT_CANCELED, null)
            }
            dialog != null -> dialog.onBackPressed()
            else -> activity?.onBackPressed()
        }
        settle()
    }

    /**
     * Picks a Google account in the sign-in screen the app opened: the Google Sign-In stand-in
     * (`stubs/android`) reads the account from these extras of the result.
     */
    fun account(email: String, name: String) {
        val pending = outside ?: throw Refused("no sign-in is waiting for an account")
        outside = null
        val data = Intent().putExtra("stub_google_email", email).putExtra("stub_google_name", name)
        shadowOf(pending.requester).receiveResult(pending.request, Activity.RESULT_OK, data)
        settle()
    }

    /** Answers the system's permission dialog that the app opened: every permission granted, or denied. */
    fun answerPermissions(grant: Boolean) {
        val pending = permissions ?: throw Refused("no permission request")
        permissions = null
        val names = pending.request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: emptyArray()
        if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        shadowOf(pending.requester).receiveResult(pending.request, Activity.RESULT_OK, data)
        settle()
    }

    /**
     * Picks [file] in the file picker the app opened (a person choosing an audio file): the picker's
     * answer is the file's Uri.
     */
    fun pick(file: File) {
        val pending = outside ?: throw Refused("no picker is waiting for a file")
        if (!file.isFile) throw Refused("no such file: $file")
        outside = null
        shadowOf(pending.requester).receiveResult(pending.request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
        settle()
    }

    /**
     * The microphone: Robolectric's MediaRecorder writes nothing, so the host puts [recording] (what a
     * person says, as an audio file) where the top activity told its recording MediaRecorder to write.
     */
    fun mic(recording: File) {
        if (!recording.isFile) throw Refused("no such file: $recording")
        val recorder = recorder() ?: throw Refused("the app is not recording")
        val path = Shadow.extract<ShadowMediaRecorder>(recorder).outputPath ?: throw Refused("the recorder has no output file")
        recording.copyTo(File(path), overwrite = true)
        settle()
    }

    /** The MediaRecorder of the top activity that is recording now, or null. */
    private fun recorder(): MediaRecorder? {
        val top = activity ?: return null
        return generateSequence<Class<*>>(top.javaClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .filter { MediaRecorder::class.java.isAssignableFrom(it.type) }
            .mapNotNull { f -> f.isAccessible = true; f.get(top) as MediaRecorder? }
            .firstOrNull { Shadow.extract<ShadowMediaRecorder>(it).state == ShadowMediaRecorder.STATE_RECORDING }
    }

    /**
     * Robolectric moves the clock by itself for each animation frame; a recording screen animates without
     * end, so while the app records, frames wait for the clock: a recording lasts as long as [waitFor] lets
     * time pass, not until the app's length cap.
     */
    private fun holdFramesWhileRecording() {
        val recording = recorder() != null
        if (recording != framesHeld) ShadowChoreographer.setPaused(recording)
        framesHeld = recording
    }

    /** Turns the phone on its side, as a person does: the screen on top gets the configuration change. */
    fun rotate() {
        RuntimeEnvironment.setQualifiers("+land")
        stack.last().controller.configurationChange()
        settle()
    }

    /** Lets [ms] of the main looper's clock pass (delayed posts, delays on Dispatchers.Main). */
    fun waitFor(ms: Long) {
        var left = ms
        while (left > 0) { // in steps, so that background work started on the way can answer in time
            val step = minOf(left, 100L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            if (backgroundBusy()) settle() else follow()
            left -= step
        }
        settle()
    }

    /**
     * Runs what is due on the main looper and waits (bounded) for background work, following the
     * activities that were started or finished meanwhile.
     */
    fun settle(maxMs: Long = 10_000) {
        noteJobs()
        val end = System.currentTimeMillis() + maxMs
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            holdFramesWhileRecording()
            val busy = !shadowOf(Looper.getMainLooper()).isIdle || backgroundBusy()
            shadowOf(Looper.getMainLooper()).idle()
            val moved = follow()
            val now = System.currentTimeMillis()
            if (busy || moved) quietSince = now
            if (now - quietSince >= 150) return
            Thread.sleep(10)
        }
    }

    /** The screen as text: activity, visible texts, new toasts, open dialogs, what waits for an answer. */
    fun screen(): String = buildString {
        notes.forEach { appendLine("! $it") }
        notes.clear()
        val top = activity
        appendLine("== ${top?.javaClass?.name ?: "(no activity: the app is closed)"}")
        if (top != null) texts(top.window.decorView).forEach { (id, t) -> appendLine("  ${id?.let { "#$it " } ?: ""}$t") }
        val shown = shadowOf(app).shownToasts
        shown.drop(toastsSeen).forEach { appendLine("toast: ${toastText(it)}") }
        toastsSeen = shown.size
        val posted = posted()
        posted.filter { printed[it.tag to it.id] !== it.notification }.map { it.notification }
            .forEach { appendLine("notification: ${titleOf(it)} / ${it.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}") }
        printed.clear()
        posted.forEach { printed[it.tag to it.id] = it.notification }
        openDialogs().forEach { d ->
            appendLine("dialog:")
            texts(d.window!!.decorView).forEach { (id, t) -> appendLine("  ${id?.let { "#$it " } ?: ""}$t") }
        }
        outside?.let {
            appendLine("waiting for an answer from outside the app: ${it.request.action ?: it.request.component?.className}" +
                " (account EMAIL NAME, pick FILE, or back)")
        }
        permissions?.let {
            val names = it.request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
            appendLine("permission request: ${names?.joinToString()} (grant, deny or back)")
        }
    }

    // ---------------------------------------------------------------- the back stack

    /** Starts the activities the app asked for and pops the finished ones; true when anything moved. */
    private fun follow(): Boolean {
        var moved = false
        repeat(50) {
            val requester = activity
            val started = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
            val forResult = generateSequence { requester?.let { shadowOf(it).nextStartedActivityForResult } }.toList()
            for (intent in started) {
                moved = true
                val rc = forResult.firstOrNull { it.intent === intent }?.requestCode ?: -1
                val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
                    ?.let { ComponentName(it.packageName, it.name) }
                when {
                    component?.packageName == app.packageName && !declared(component) ->
                        notes += "not in the manifest (a device throws ActivityNotFoundException): ${component.className}"
                    component?.packageName == app.packageName ->
                        start(Intent(intent).setComponent(component), if (rc >= 0) requester else null)
                    rc >= 0 && requester != null && intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS ->
                        permissions = Outside(requester, intent)
                    rc >= 0 && requester != null -> outside = Outside(requester, intent)
                    else -> notes += "left the app: $intent"
                }
            }
            val startedServices = generateSequence { shadowOf(app).nextStartedService }.toList()
            startedServices.forEach {
                moved = true
                startService(it)
            }
            val done = stack.filter { it.activity.isFinishing }
            for (e in done) {
                moved = true
                stack.remove(e)
                e.stop()
                e.controller.destroy()
                if (e.requester != null && stack.any { it.activity === e.requester }) {
                    val s = shadowOf(e.activity)
                    shadowOf(e.requester).receiveResult(e.request!!, s.resultCode, s.resultIntent)
                }
            }
            if (stack.none { it.activity === outside?.requester }) outside = null
            if (stack.none { it.activity === permissions?.requester }) permissions = null
            stack.lastOrNull()?.takeIf { it.state != State.RESUMED }?.let {
                moved = true
                it.resume()
            }
            if (started.isEmpty() && done.isEmpty() && startedServices.isEmpty()) return moved
            shadowOf(Looper.getMainLooper()).idle()
        }
        notes += "the activities keep starting one another"
        return moved
    }

    /**
     * Puts a new activity on top, as the intent's flags say: CLEAR_TASK finishes the others; CLEAR_TOP
     * finishes those above an earlier copy, and SINGLE_TOP hands that copy the intent instead of a new one.
     */
    private fun start(intent: Intent, requester: Activity?) {
        val name = intent.component!!.className
        val flags = intent.flags
        if (flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.forEach { it.activity.finish() }
        val at = when {
            flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 ->
                stack.indexOfLast { it.activity.javaClass.name == name && !it.activity.isFinishing }
            flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 ->
                stack.lastIndex.takeIf { it >= 0 && stack[it].activity.javaClass.name == name } ?: -1
            else -> -1
        }
        if (at >= 0) {
            stack.drop(at + 1).forEach { it.activity.finish() }
            if (flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
                stack[at].pause()
                stack[at].controller.newIntent(intent)
                return
            }
            stack[at].activity.finish()
        }
        stack.lastOrNull()?.pause()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name, true, javaClass.classLoader) as Class<out Activity>
        val entry = Entry(Robolectric.buildActivity(cls, intent), requester, if (requester != null) intent else null)
        stack.add(entry)
        entry.controller.create()
        entry.state = State.CREATED
        // as on a device, an activity that finishes in onCreate is neither started nor resumed
        if (!entry.activity.isFinishing) {
            entry.controller.start().postCreate(null).resume().visible().topActivityResumed(true)
            entry.state = State.RESUMED
        }
        stack.dropLast(1).filter { !it.activity.isFinishing }.forEach { it.stop() }
    }

    private fun Entry.pause() {
        if (state == State.RESUMED) controller.pause().also { state = State.PAUSED }
    }

    private fun Entry.stop() {
        pause()
        if (state == State.PAUSED) controller.stop().also { state = State.STOPPED }
    }

    private fun Entry.resume() {
        when (state) {
            State.STOPPED -> controller.restart().resume()
            State.PAUSED -> controller.resume()
            else -> return
        }
        controller.topActivityResumed(true)
        state = State.RESUMED
    }

    private fun closeAll() {
        stack.forEach { it.activity.finish() }
        follow()
    }

    /**
     * Plays the system's part for a service the app started: one instance per class, created on the
     * first start and handed each later start until it stops itself.
     */
    private fun startService(intent: Intent) {
        val component = intent.component
        if (component == null || component.packageName != app.packageName) {
            notes += "service outside the app: $intent"
            return
        }
        if (runCatching { app.packageManager.getServiceInfo(component, 0) }.isFailure) {
            notes += "not in the manifest (a device refuses to start it): ${component.className}"
            return
        }
        runCatching {
            val running = services[component.className]?.takeIf { !shadowOf(it.get()).isStoppedBySelf }
            @Suppress("UNCHECKED_CAST")
            val controller = running ?: Robolectric.buildService(
                Class.forName(component.className, true, javaClass.classLoader) as Class<out Service>, intent,
            ).create().also { services[component.className] = it }
            controller.withIntent(intent).startCommand(0, ++serviceStarts)
        }.onFailure { notes += "service ${component.className} failed: $it" }
    }

    private fun declared(c: ComponentName): Boolean =
        runCatching { app.packageManager.getActivityInfo(c, 0) }.isSuccess

    /**
     * True while a coroutine worker, an OkHttp thread or the local server is running (a call to the
     * server). A thread that has run for 2 s without a pause is taken for a long-lived stream (the
     * wallet's server-sent events) and no longer waited for.
     */
    private fun backgroundBusy(): Boolean {
        val now = System.currentTimeMillis()
        val running = Thread.getAllStackTraces().keys.filter {
            it.state == Thread.State.RUNNABLE &&
                (it.name.startsWith("DefaultDispatcher-worker") || it.name.startsWith("OkHttp") || it.name.startsWith("stubserver"))
        }
        runningSince.keys.retainAll(running.toSet())
        return running.any { now - runningSince.getOrPut(it) { now } < 2_000 }
    }

    // ---------------------------------------------------------------- views

    private fun openDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** Where a person can touch now: the open dialogs (they take the touches), else the top activity. */
    private fun shownRoots(): List<View> {
        val d = openDialogs()
        return if (d.isNotEmpty()) d.map { it.window!!.decorView } else listOfNotNull(activity?.window?.decorView)
    }

    /** The [nth] shown view, in screen order, whose id name is [target], else whose text is it, else contains it. */
    private fun find(target: String, nth: Int = 1): View? {
        val views = shownRoots().flatMap { all(it) }.filter { it.isShown }
        fun text(v: View) = (v as? TextView)?.text?.toString()?.trim()
        return sequenceOf<(View) -> Boolean>(
            { idName(it) == target },
            { text(it).equals(target, ignoreCase = true) },
            { text(it)?.contains(target, ignoreCase = true) == true },
        ).map { match -> views.filter(match) }.firstOrNull { it.isNotEmpty() }?.getOrNull(nth - 1)
    }

    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun idName(v: View): String? =
        if (v.id == View.NO_ID || v.id ushr 24 == 0) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    /** (id name, text) of each shown text view, and of each shown tappable view with an id but no text. */
    private fun texts(root: View): List<Pair<String?, String>> = all(root).filter { it.isShown }.mapNotNull { v ->
        val id = idName(v)
        val t = (v as? TextView)?.text?.toString()?.replace("\n", " / ")
        when {
            v is EditText -> id to "edit \"$t\"" + (v.hint?.let { " (hint: $it)" } ?: "")
            v is CompoundButton -> id to (if (v.isChecked) "[x] " else "[ ] ") + t
            v is Button -> id to "[$t]" + (if (v.isEnabled) "" else " (disabled)")
            !t.isNullOrBlank() -> id to t
            v !is TextView && id != null && v.isClickable -> id to "(${v.javaClass.simpleName})"
            else -> null
        }
    }

    @Suppress("DEPRECATION") // Toast.getView: a custom toast view carries its own text
    private fun toastText(t: android.widget.Toast): String =
        ReflectionHelpers.getField<String?>(Shadow.extract<ShadowToast>(t), "text")
            ?: (t.view as? TextView)?.text?.toString() ?: ""

    // ---------------------------------------------------------------- web pages

    /**
     * What the top screen's web page would do (its WebView loads nothing here): a navigation to [url]
     * (a redirect, a link or the page's `telnetia://` deep link) goes through the app's WebViewClient,
     * and is loaded when the client lets it through.
     */
    fun webNavigate(url: String) {
        val web = shownWebView()
        val request = WebRequests.link(url)
        if (shadowOf(web).webViewClient?.shouldOverrideUrlLoading(web, request) != true) web.loadUrl(url)
        settle()
    }

    /** The page's script calling `window.[name].[method](args)` on the JS bridge the app installed. */
    fun webBridge(name: String, method: String, args: List<String>) {
        val target = shadowOf(shownWebView()).getJavascriptInterface(name) ?: throw Refused("no JS bridge: $name")
        val m = target.javaClass.methods.firstOrNull {
            it.name == method && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
        } ?: throw Refused("no bridge method: $name.$method with ${args.size} arguments")
        m.invoke(target, *args.toTypedArray())
        settle()
    }

    private fun shownWebView(): WebView =
        activity?.window?.decorView?.let { all(it) }?.filterIsInstance<WebView>()?.firstOrNull()
            ?: throw Refused("no web page on the screen")

    // ---------------------------------------------------------------- the host's events

    /** Each job the app has scheduled, as last seen, and the elapsed realtime from which its delay or period counts. */
    private val jobsSince = HashMap<Int, Pair<JobInfo, Long>>()

    /** The notification that [screen] printed last under each tag and id (a new post under one replaces it). */
    private val printed = HashMap<Pair<String?, Int>, Notification>()

    /** The notifications the app has posted and not cancelled, oldest first. */
    val notifications: List<Notification>
        get() = posted().map { it.notification }

    private fun posted() = app.getSystemService(NotificationManager::class.java).activeNotifications.sortedBy { it.postTime }

    private fun titleOf(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""

    /**
     * Firebase's part: a data message for this install arrives and is handed to the messaging
     * service that the manifest declares (the `stubs/android` stand-in plays the library).
     */
    fun push(data: Map<String, String>) {
        if (!FirebaseMessagingService.deliver(app, RemoteMessage(data))) throw Refused("the manifest declares no messaging service")
        settle()
    }

    /** The system's broadcast [action] (e.g. android.intent.action.BOOT_COMPLETED) to the app's receivers. */
    fun broadcast(action: String) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        settle()
    }

    /**
     * [ms] pass: the main looper's delayed posts that fall due run, and [work] takes the alarms, the
     * jobs and the work as due from the moved time. The app's own `System.currentTimeMillis()` moves
     * with it only where Robolectric instruments the app's classes (see [appTime]); elsewhere
     * it stays the real time.
     */
    fun clock(ms: Long) {
        clockOffsetMs += ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    /**
     * The system runs what is due: each alarm whose time has come is fired, each JobScheduler job
     * whose delay or period has passed runs once, and each WorkManager work that waits (see
     * [startHostWorkManager]) and whose delay has passed runs once, their constraints taken as met
     * (the device is online, charged and idle).
     */
    fun work() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val now = appTime() // WorkManager's clock too (see startHostWorkManager)
        alarms.scheduledAlarms.filter {
            val rtc = it.type == AlarmManager.RTC || it.type == AlarmManager.RTC_WAKEUP
            it.triggerAtTime <= if (rtc) now else SystemClock.elapsedRealtime()
        }.forEach { alarms.fireAlarm(it) }
        settle()
        noteJobs()
        jobsSince.values.filter { (job, since) ->
            SystemClock.elapsedRealtime() - since >= if (job.isPeriodic) job.intervalMillis else job.minLatencyMillis
        }.forEach { runJob(it.first) }
        settle()
        val driver = runCatching { WorkManagerTestInitHelper.getTestDriver(app) }.getOrNull()
        if (driver != null) {
            val wm = WorkManager.getInstance(app)
            val due = wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
                .filter { it.nextScheduleTimeMillis <= now }
            due.forEach {
                driver.setAllConstraintsMet(it.id)
                runCatching { driver.setInitialDelayMet(it.id) }
                if (it.periodicityInfo != null) runCatching { driver.setPeriodDelayMet(it.id) }
            }
            // done when each has run: none is running, and none is still as it was (a run changes its
            // state, attempt count or next schedule time)
            val end = System.currentTimeMillis() + 15_000
            while (due.isNotEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
                val infos = wm.getWorkInfos(WorkQuery.fromIds(due.map { it.id })).get()
                if (infos.none { it.state == WorkInfo.State.RUNNING || it in due }) break
            }
        }
        settle()
    }

    /**
     * Takes note of the jobs scheduled since the last look (each action settles): a job's delay counts from
     * its schedule, which replaces an earlier one of its id.
     */
    private fun noteJobs() {
        val pending = app.getSystemService(JobScheduler::class.java).allPendingJobs
        jobsSince.keys.retainAll(pending.map { it.id }.toSet())
        pending.forEach { if (jobsSince[it.id]?.first !== it) jobsSince[it.id] = it to SystemClock.elapsedRealtime() }
    }

    /**
     * The job scheduler's part for [job]: starts the JobService the job names, calls its onStartJob with
     * the job's parameters and waits (bounded) until it calls jobFinished, then unbinds it. A one-off job
     * that finished without asking again is dropped; a periodic one counts its next period from now.
     */
    private fun runJob(job: JobInfo) {
        jobsSince[job.id] = job to SystemClock.elapsedRealtime()
        runCatching {
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildService(
                Class.forName(job.service.className, true, javaClass.classLoader) as Class<out JobService>,
            ).create()
            val service = controller.get()
            val network = if (job.requiredNetwork != null) app.getSystemService(ConnectivityManager::class.java).activeNetwork else null
            val params = JobParameters(null, null, job.id, job.extras, job.transientExtras, job.clipData, job.clipGrantFlags,
                false, job.isExpedited, job.isUserInitiated, null, null, network)
            if (service.onStartJob(params)) {
                val end = System.currentTimeMillis() + 15_000
                while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(50)
                }
            }
            controller.destroy()
            if (!job.isPeriodic && !shadowOf(service).isRescheduleNeeded) app.getSystemService(JobScheduler::class.java).cancel(job.id)
        }.onFailure { notes += "job ${job.service.className} failed: $it" }
    }

    /**
     * The phone's language and region, changed as a person changes them in the system settings:
     * [tag] is a BCP 47 tag (e.g. en-US); the screens opened from now on see it.
     */
    fun locale(tag: String) {
        val l = Locale.forLanguageTag(tag)
        if (l.language.isEmpty()) throw Refused("locale TAG, e.g. en-US")
        RuntimeEnvironment.setQualifiers("+" + l.language + if (l.country.isEmpty()) "" else "-r" + l.country)
        settle()
    }

    /** Taps the posted notification whose title contains [title]: its content intent is sent. */
    fun openNotification(title: String) {
        val n = notifications.lastOrNull { titleOf(it).contains(title, ignoreCase = true) }
            ?: throw Refused("no notification: $title")
        (n.contentIntent ?: throw Refused("the notification opens nothing: $title")).send()
        settle()
    }

    /** Opens what an intent names (a notification's or its action's), as the system does on a tap. */
    fun open(intent: Intent) {
        app.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        settle()
    }

    /** Lets the app's clock and background work run until [cond] holds; fails with the screen after [seconds]. */
    fun until(what: String, seconds: Int, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "waited for $what:\n${screen()}" }
            waitFor(100)
        }
    }
}

/**
 * The host's start-up part that Robolectric leaves out: on a device the androidx.startup provider of
 * the manifest initializes WorkManager as the process starts, and Robolectric creates no providers.
 * The test WorkManager takes its place, running work on a background thread as the real one does,
 * but only when [Device.work] finds it due. The Driver calls it just before the Application's onCreate, as
 * on a device; called later (before [Device.launch]), the work that onCreate enqueued is not there.
 */
fun startHostWorkManager(app: Context) {
    // its clock is the app's, so that a periodic work runs again only when [Device.clock] has moved a period on
    val config = Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor { Thread(it, "host-work") })
        .setClock { Device.appTime() }.build()
    WorkManagerTestInitHelper.initializeTestWorkManager(app, config, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
}

/**
 * The rest of the host's start-up part: a device creates each provider that the manifest declares as the process starts,
 * just before the Application's onCreate, and Robolectric creates none. The app's own are created here, attached to the
 * Application's context with their manifest authority (which calls their onCreate), and registered for that authority.
 * The androidx.startup provider's part is [startHostWorkManager]'s; FileProvider is left as Robolectric handles it.
 */
fun startHostProviders(app: Context) {
    val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
    for (info in declared.filter { it.name.startsWith(app.packageName + ".") }) {
        val provider = app.classLoader.loadClass(info.name).getDeclaredConstructor().newInstance() as ContentProvider
        provider.attachInfo(app, info)
        ShadowContentResolver.registerProviderInternal(info.authority, provider)
    }
}

/** Onboarding, consent and the permission gate behind: the launcher opens the main screen. */
fun pastTheStart(app: Context) {
    (app as TelnetiaApplication).prefs.apply { onboardingComplete = true; consentGiven = true }
    app.getSharedPreferences("telnetia_perm_gate", Context.MODE_PRIVATE).edit().putBoolean("shown", true).commit()
}

/**
 * Ends the wallet's session (its reset stops the stream too): a process singleton that outlives each test's Application, whose stream, refresh
 * burst (up to 20 s, with that test's Application) and balance would otherwise reach the next test.
 */
fun resetWallet() {
    ReflectionHelpers.getStaticField<kotlinx.coroutines.Job?>(WalletRefresher::class.java, "burst")?.cancel()
    WalletStore.reset()
}

/** Empties the app's database: one per process, it outlives each test's Application. Room refuses to do it on the main thread. */
fun clearAppDatabase(app: Context) {
    val db = (app as TelnetiaApplication).database
    Thread { db.clearAllTables() }.apply { start(); join() }
}
