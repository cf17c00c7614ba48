/*
 * Records a conversion funnel for the app: lifecycle callbacks mark sessions and screens, a
 * wrapped window callback maps each finger-up to the view under it, and keyword matching turns
 * that view's id, description and text into named funnel events. Each event becomes a JSON object
 * with device, version, session and identity fields and is appended under the shared lock to a
 * queue in private preferences. A background thread posts the oldest batch and removes those
 * events only after a 2xx reply. install must run first, since track, flushAsync and every
 * callback do nothing until appContext is set.
 */
package app.telnetia.funnel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import app.telnetia.util.TelnetiaDomain

/**
 * v32 Android advanced funnel tracker.
 *
 * Tracks Scan → Recording found → Summary → Locked/Paywall →
 * Pricing → Wallet → Checkout → Social share/referral.
 *
 * - never reads raw audio files
 * - never uploads transcript/file contents
 * - stores only lightweight metadata locally
 * - auto-hooks Activity touch targets to infer UI clicks
 * - sends v32 funnel events in batches and clears queue only after server 2xx
 */
object V32FunnelTracker {
    private const val PREFS = "telnetia_v32_core_funnel_tracker"
    /**
     * A getter, so the base URL is read each time a batch is posted.
     */
    private val ENDPOINT: String get() = TelnetiaDomain.API_BASE_URL.trimEnd('/') + "/api/v32/funnel/events"
    /**
     * Key for the marker tag on a window's root view that stops a second wrapping of its callback.
     */
    private const val TAG_KEY = 1395667506

    /**
     * Guards every read-modify-write of the stored queue, so enqueue and the removal after a flush
     * cannot overwrite each other.
     */
    private val lock = Any()
    /**
     * True while one flush thread runs; flushAsync uses it to allow only one at a time.
     */
    private val flushing = AtomicBoolean(false)

    @Volatile private var installed = false
    @Volatile private var appContext: Context? = null
    /**
     * Number of started but not stopped activities; going from 0 to 1 starts a session and going
     * back to 0 ends it.
     */
    @Volatile private var startedCount = 0
    @Volatile private var foregroundSince = 0L
    @Volatile private var currentScreen: String? = null
    @Volatile private var sessionId: String = UUID.randomUUID().toString()

    /**
     * Checks installed once outside the lock and again inside it, so concurrent calls register the
     * callbacks only once. If the context does not yield an Application it returns with installed
     * still false, so a later call can retry.
     */
    fun install(context: Context) {
        if (installed) return
        synchronized(lock) {
            if (installed) return
            val app = context.applicationContext as? Application ?: return
            appContext = app
            installed = true
            ensureAnon(app)
            app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

                override fun onActivityStarted(activity: Activity) {
                    // Switching between two activities starts the next before stopping the
                    // previous, so the count stays above zero and the session continues.
                    startedCount++
                    if (startedCount == 1) {
                        foregroundSince = System.currentTimeMillis()
                        sessionId = UUID.randomUUID().toString()
                        track("app_open", mapOf("v32" to true), screen = activity.javaClass.simpleName, activity = activity.javaClass.name)
                    }
                }

                override fun onActivityResumed(activity: Activity) {
                    // Set before the events below, so track calls that use the default screen get
                    // this activity.
                    currentScreen = safeScreen(activity)
                    hookActivity(activity)
                    track("screen_ready", mapOf("screen" to safeScreen(activity)), screen = safeScreen(activity), activity = activity.javaClass.name)
                    autoScreen(safeScreen(activity), activity.javaClass.name)
                }

                override fun onActivityPaused(activity: Activity) {
                    flushAsync()
                }

                override fun onActivityStopped(activity: Activity) {
                    // Clamped at zero so a stop without a matching start cannot push the count
                    // negative.
                    startedCount = max(0, startedCount - 1)
                    if (startedCount == 0) {
                        // Time since the start that opened this session; if foregroundSince was
                        // never set the duration is 0.
                        val duration = if (foregroundSince > 0L) max(0L, System.currentTimeMillis() - foregroundSince) else 0L
                        track("app_background", mapOf("foreground_duration_ms" to duration), screen = currentScreen, durationMs = duration)
                        flushAsync()
                    }
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
            track("v32_funnel_tracker_initialized", mapOf("version" to "v32"))
        }
    }

    /**
     * Called on every resume; the tag check makes repeat calls on the same window return early.
     */
    internal fun hookActivity(activity: Activity) {
        try {
            val window = activity.window ?: return
            val root = window.decorView.rootView
            if (root.getTag(TAG_KEY) == true) return
            root.setTag(TAG_KEY, true)
            // The window's callback sees each touch before any view, so taps that a button
            // consumes are seen too.
            val prior = window.callback ?: return
            // Delegates every Window.Callback method to the prior callback and overrides only
            // touch dispatch.
            window.callback = object : Window.Callback by prior { override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                // Only the finger-up is inspected, so one tap gives one lookup rather than one per
                // move event.
                if (event.action == MotionEvent.ACTION_UP) {
                    runCatching {
                        val x = event.rawX.toInt()
                        val y = event.rawY.toInt()
                        // rawX and rawY are screen coordinates, which is what findTouched compares
                        // against getLocationOnScreen.
                        val hit = root.findTouched(x, y)
                        if (hit != null) {
                            // The hint, which includes visible text, is only classified on the
                            // device; the payload gets the label, which has only the id name and
                            // class name.
                            val hint = hit.viewHint()
                            val label = hit.viewLabel()
                            val screen = safeScreen(activity)
                            val events = classify(hint)
                            if (events.isNotEmpty()) {
                                events.forEach { ev ->
                                    track(ev, mapOf("hint" to label.take(160)), screen = screen, activity = activity.javaClass.name)
                                }
                            } else if (hint.isNotBlank()) {
                                track("funnel_touch", mapOf("hint" to label.take(160)), screen = screen, activity = activity.javaClass.name)
                            }
                        }
                    }
                }
                return prior.dispatchTouchEvent(event) // never consume app interactions
            } }
        } catch (_: Throwable) {
        }
    }

    /**
     * Depth-first search for the deepest visible view containing the point. Children are checked
     * from last to first, because later children are drawn on top. A container is returned only
     * when none of its children match. Because viewHint always appends the class name, the hint is
     * non-blank for any named view class, so in practice the deepest visible view under the point
     * is returned.
     */
    private fun View.findTouched(x: Int, y: Int): View? {
        if (visibility != View.VISIBLE) return null
        val loc = IntArray(2)
        try { getLocationOnScreen(loc) } catch (_: Throwable) { return null }
        // Screen-space bounds; for a view at (100, 200) sized 50 by 40 this is 100..150 by
        // 200..240.
        val rect = Rect(loc[0], loc[1], loc[0] + width, loc[1] + height)
        if (!rect.contains(x, y)) return null
        if (this is ViewGroup) {
            for (i in childCount - 1 downTo 0) {
                val child = getChildAt(i)
                val hit = child.findTouched(x, y)
                if (hit != null) return hit
            }
        }
        val hint = viewHint()
        return if (isClickable || hasOnClickListeners() || hint.isNotBlank()) this else null
    }

    private fun View.viewHint(): String {
        val parts = mutableListOf<String>()
        try { if (id != View.NO_ID) parts.add(resources.getResourceEntryName(id)) } catch (_: Throwable) {}
        try { contentDescription?.toString()?.takeIf { it.isNotBlank() }?.let { parts.add(it) } } catch (_: Throwable) {}
        try { if (this is TextView) text?.toString()?.takeIf { it.isNotBlank() }?.let { parts.add(it) } } catch (_: Throwable) {}
        parts.add(this.javaClass.simpleName)
        // Example: a button with id btn_upgrade and text "Upgrade" gives "btn_upgrade Upgrade
        // MaterialButton".
        return parts.joinToString(" ").take(240)
    }

    private fun View.viewLabel(): String {
        val parts = mutableListOf<String>()
        try { if (id != View.NO_ID) parts.add(resources.getResourceEntryName(id)) } catch (_: Throwable) {}
        parts.add(this.javaClass.simpleName)
        return parts.joinToString(" ").take(240)
    }

    /**
     * Adds every matching rule, not just the first, so one tap can give several events; distinct
     * drops repeats. Matching is by substring, so "share" also matches inside "shared". Example:
     * "btn_upgrade Upgrade MaterialButton" contains "upgrade" and nothing else listed, giving only
     * pricing_opened.
     */
    private fun classify(raw: String): List<String> {
        val s = raw.lowercase(Locale.ROOT)
        val out = mutableListOf<String>()
        if (s.hasAny("scan", "folder", "detect recording", "find recording")) { out.add("scan_button_clicked"); out.add("scan_started") }
        if (s.hasAny("recording found", "recordings found")) out.add("recordings_found")
        if (s.hasAny("inbox")) out.add("inbox_opened")
        if (s.hasAny("demo call", "sample call", "try demo")) out.add("demo_call_opened")
        if (s.hasAny("summary", "summar", "generate ai", "ai summary", "analyze", "analyse")) { out.add("summary_generate_clicked"); out.add("summary_started") }
        if (s.hasAny("locked", "unlock", "premium", "pro feature")) out.add("locked_feature_seen")
        if (s.hasAny("paywall")) out.add("paywall_seen")
        if (s.hasAny("pricing", "plans", "upgrade", "go pro", "pro monthly")) out.add("pricing_opened")
        if (s.hasAny("credits", "wallet", "recharge")) out.add("wallet_opened")
        if (s.hasAny("checkout", "razorpay", "pay now", "upi", "payment")) out.add("checkout_clicked")
        if (s.hasAny("share", "invite", "referral")) out.add("social_share_clicked")
        if (s.hasAny("ask my calls", "ask calls")) out.add("ask_my_calls_opened")
        if (s.hasAny("reminder", "save reminder")) out.add("reminder_save_clicked")
        if (s.hasAny("pdf", "export")) out.add("pdf_export_clicked")
        return out.distinct()
    }

    private fun String.hasAny(vararg needles: String): Boolean = needles.any { contains(it) }

    /**
     * Unlike classify, only the first matching branch fires. Example: "PricingPlansActivity" gives
     * pricing_opened, while "ScanSummaryActivity" gives only scan_screen_seen.
     */
    internal fun autoScreen(simple: String, full: String) {
        val s = "$simple $full".lowercase(Locale.ROOT)
        when {
            s.contains("scan") -> track("scan_screen_seen", screen = simple, activity = full)
            s.contains("inbox") -> track("inbox_opened", screen = simple, activity = full)
            s.contains("summary") || s.contains("analysis") -> track("summary_viewed", screen = simple, activity = full)
            s.contains("pricing") || s.contains("plan") || s.contains("paywall") -> track("pricing_opened", screen = simple, activity = full)
            s.contains("wallet") || s.contains("credit") -> track("wallet_opened", screen = simple, activity = full)
        }
    }

    /**
     * The default screen is read when the call is made, so it is the most recently resumed
     * activity. Before install, appContext is null and the event is dropped.
     */
    fun track(
        eventName: String,
        payload: Map<String, Any?> = emptyMap(),
        screen: String? = currentScreen,
        activity: String? = null,
        durationMs: Long? = null,
    ) {
        val ctx = appContext ?: return
        val event = JSONObject().apply {
            put("event_id", UUID.randomUUID().toString())
            put("event_name", eventName.take(120))
            // The screen name takes part in the category, so an event may be filed under the
            // screen's area, not its own.
            put("category", categoryFor("$eventName ${screen ?: ""}"))
            // Looked up again from the preference files on every event.
            put("user_id", discoverUserId(ctx) ?: JSONObject.NULL)
            put("anonymous_id", anon(ctx))
            put("session_id", sessionId)
            put("screen", screen ?: JSONObject.NULL)
            put("activity", activity ?: JSONObject.NULL)
            if (durationMs != null) put("duration_ms", durationMs)
            put("occurred_at_ms", System.currentTimeMillis())
            put("app_version", appVersion(ctx))
            put("app_build", appBuild(ctx))
            put("sdk_int", android.os.Build.VERSION.SDK_INT)
            put("manufacturer", android.os.Build.MANUFACTURER ?: "")
            put("model", android.os.Build.MODEL ?: "")
            put("source", "android_v32")
            put("payload", safePayload(payload))
        }
        enqueue(ctx, event)
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Synchronized on the object's monitor, not on lock, so the id is created once even if two
     * threads race.
     */
    @Synchronized
    private fun ensureAnon(ctx: Context) {
        if (prefs(ctx).getString("anonymous_id", null).isNullOrBlank()) {
            prefs(ctx).edit().putString("anonymous_id", UUID.randomUUID().toString()).apply()
        }
    }

    private fun anon(ctx: Context): String {
        ensureAnon(ctx)
        return prefs(ctx).getString("anonymous_id", "").orEmpty()
    }

    private fun enqueue(ctx: Context, event: JSONObject) {
        synchronized(lock) {
            // The whole queue is read, extended and written back as one string each time, holding
            // at most the newest 300 events.
            val q = readQueue(ctx)
            q.put(event)
            val trimmed = JSONArray()
            // With 301 events, start is 1, so the oldest is dropped.
            val start = max(0, q.length() - 300)
            for (i in start until q.length()) trimmed.put(q.getJSONObject(i))
            prefs(ctx).edit().putString("queue", trimmed.toString()).apply()
        }
        // Each new event tries to send; if a flush is already running this call does nothing and
        // the event waits for a later trigger.
        flushAsync()
    }

    fun flushAsync() {
        val ctx = appContext ?: return
        // Only the caller that flips false to true starts a thread; the finally block resets it
        // even if sending throws.
        if (!flushing.compareAndSet(false, true)) return
        Thread {
            try { flushNow(ctx) } catch (_: Throwable) {} finally { flushing.set(false) }
        }.start()
    }

    private fun flushNow(ctx: Context) {
        val batch = JSONArray()
        synchronized(lock) {
            val q = readQueue(ctx)
            // Takes the oldest 60 events at most; the lock is released before the slow network
            // call.
            val n = min(60, q.length())
            for (i in 0 until n) batch.put(q.getJSONObject(i))
        }
        if (batch.length() == 0) return
        val body = JSONObject().put("events", batch).toString()
        val ok = postJson(body)
        if (ok) {
            synchronized(lock) {
                // Sent events are removed by event_id: a trim during the post shifts positions.
                val sent = HashSet<String>()
                for (i in 0 until batch.length()) sent.add(batch.getJSONObject(i).optString("event_id"))
                val q = readQueue(ctx)
                val remaining = JSONArray()
                for (i in 0 until q.length()) { val e = q.getJSONObject(i); if (!sent.contains(e.optString("event_id"))) remaining.put(e) }
                prefs(ctx).edit().putString("queue", remaining.toString()).apply()
            }
        }
    }

    /**
     * A missing or corrupt stored queue is read as empty, so the next enqueue replaces it.
     */
    private fun readQueue(ctx: Context): JSONArray = try {
        JSONArray(prefs(ctx).getString("queue", "[]") ?: "[]")
    } catch (_: Throwable) {
        JSONArray()
    }

    private fun postJson(body: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                connectTimeout = 7000
                readTimeout = 7000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "ExampleV32FunnelTracker")
            }
            OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(body) }
            // Only a 2xx status counts as sent; any exception, including a timeout, gives false
            // and the events stay queued.
            conn.responseCode in 200..299
        } catch (_: Throwable) {
            false
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * Keys are cut to 80 characters before the check, and the check ignores case, so "Email" is
     * dropped like "email". Values other than numbers and booleans become strings of at most 240
     * characters.
     */
    private fun safePayload(input: Map<String, Any?>): JSONObject {
        val out = JSONObject()
        val bad = setOf("audio", "transcript", "text", "phone", "phone_number", "mobile", "filename", "file_name", "path", "contact", "email")
        input.forEach { (k, v) ->
            val key = k.take(80)
            if (key.lowercase(Locale.ROOT) in bad) return@forEach
            when (v) {
                null -> out.put(key, JSONObject.NULL)
                is String -> out.put(key, v.take(240))
                is Number, is Boolean -> out.put(key, v)
                else -> out.put(key, v.toString().take(240))
            }
        }
        return out
    }

    /**
     * Reads the app's own preference XML files as plain text and returns the first non-blank
     * string stored under one of the listed key names. Files are tried in the order listFiles
     * gives, and each is read only up to its first 20000 characters.
     */
    private fun discoverUserId(ctx: Context): String? {
        return try {
            val dir = File(ctx.applicationInfo.dataDir, "shared_prefs")
            val files = dir.listFiles() ?: return null
            val keys = listOf("user_id", "userId", "uid", "account_id", "accountId", "user_key", "userKey")
            for (file in files.take(41)) {
                val text = runCatching { file.readText().take(20000) }.getOrDefault("")
                for (key in keys) {
                    // Matches the way SharedPreferences writes a string entry, for example <string
                    // name="uid">abc</string> gives "abc".
                    val marker = "<string name=\"${key}\">"
                    val start = text.indexOf(marker)
                    if (start >= 0) {
                        val from = start + marker.length
                        val end = text.indexOf("</string>", from)
                        if (end > from) {
                            val value = text.substring(from, end).trim()
                            // Values containing "selftest" in any case are skipped and the search
                            // continues.
                            if (value.isNotBlank() && !value.contains("selftest", ignoreCase = true)) return value
                        }
                    }
                }
            }
            null
        } catch (_: Throwable) { null }
    }

    /**
     * simpleName is empty for anonymous classes, so the text after the last dot of the full name
     * is used.
     */
    internal fun safeScreen(activity: Activity): String = activity.javaClass.simpleName.ifBlank { activity.javaClass.name.substringAfterLast('.') }

    private fun appVersion(ctx: Context): String = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" } catch (_: Throwable) { "" }
    private fun appBuild(ctx: Context): String = try {
        val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists only from API 28; older releases use the int versionCode.
        if (android.os.Build.VERSION.SDK_INT >= 28) p.longVersionCode.toString() else p.versionCode.toString()
    } catch (_: Throwable) { "" }

    /**
     * The first matching branch wins, so any scan or recording word outranks the others.
     */
    private fun categoryFor(raw: String): String {
        val s = raw.lowercase(Locale.ROOT)
        return when {
            s.hasAny("scan", "folder", "recording") -> "scan"
            // The regex works on the original case: it matches "ai" or "AI" at the start or after
            // a non-alphanumeric, and "AI" or "Ai" after a lowercase letter or digit. So
            // "ai_tools" and "openAiChat" match, but "detail" does not.
            s.hasAny("summary", "analysis", "ask_my_calls") || Regex("(^|[^A-Za-z0-9])[Aa][Ii]|[a-z0-9]A[Ii]").containsMatchIn(raw) -> "ai_summary"
            // "pro" is a substring check, so it also matches words such as "profile".
            s.hasAny("pricing", "paywall", "checkout", "payment", "credit", "wallet", "pro", "offer") -> "monetization"
            s.hasAny("share", "invite", "referral") -> "social"
            else -> "funnel"
        }
    }
}
