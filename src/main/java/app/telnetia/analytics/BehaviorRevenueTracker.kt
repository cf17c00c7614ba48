/*
 * Records app lifecycle, screen and product events as JSON objects, keeps them in a
 * SharedPreferences queue and posts them in batches to an HTTP endpoint. install must run first:
 * it stores the application context, without which every track call is dropped, and registers
 * lifecycle callbacks that emit open, screen and background events. Each track call builds an
 * event in trackInternal, tags it with identity fields and a category from categoryFor, then
 * enqueue appends it and calls flushAsync. A single background thread at a time runs flushNow,
 * which sends up to SEND_BATCH events and removes them only after a 2xx reply.
 */
package app.telnetia.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject
import app.telnetia.util.TelnetiaDomain

/*
 * Android-only behavior + revenue event tracker.
 */
object BehaviorRevenueTracker {
    /**
     * SharedPreferences file that holds the queued events under "queue", the first-run flag and an
     * anonymous id.
     */
    private const val PREFS = "telnetia_revenue_behavior_tracker_v27"
    /**
     * Queue cap; enqueue drops the oldest events beyond this count.
     */
    private const val MAX_QUEUE = 500
    private const val SEND_BATCH = 75
    /**
     * Recomputed on each read, so it follows the current API_BASE_URL; trimEnd keeps a base ending
     * in a slash from producing a double slash.
     */
    private val DEFAULT_ENDPOINT: String get() = TelnetiaDomain.API_BASE_URL.trimEnd('/') + "/api/revenue-behavior/events"

    /**
     * Checked once without the lock and again inside it, so install registers callbacks at most
     * once even when called from several threads.
     */
    @Volatile private var installed = false
    @Volatile private var appContext: Context? = null
    @Volatile private var sessionId: String = UUID.randomUUID().toString()
    /**
     * Number of started but not yet stopped activities; the 0 to 1 and 1 to 0 transitions mark
     * foreground entry and exit.
     */
    @Volatile private var startedCount: Int = 0
    /**
     * Zero means no foreground start has been seen, and the background duration is then reported
     * as 0.
     */
    @Volatile private var foregroundSince: Long = 0L
    /**
     * Simple name of the last resumed activity, attached as the screen to events sent through
     * track.
     */
    @Volatile private var currentScreen: String? = null
    /**
     * Resume time per fully qualified activity class name, consumed when that activity pauses.
     */
    private val screenStarts = ConcurrentHashMap<String, Long>()
    /**
     * Set while a flush thread runs so that flushAsync never starts a second one.
     */
    private val flushing = AtomicBoolean(false)
    /**
     * Guards install and every read-modify-write of the stored queue, so enqueue and flushNow
     * cannot overwrite each other's changes.
     */
    private val lock = Object()

    fun install(context: Context) {
        if (installed) return
        synchronized(lock) {
            if (installed) return
            // If the application context is not an Application, install returns with installed
            // still false, so a later call can try again.
            val app = context.applicationContext as? Application ?: return
            // Assigned before any track call, because trackInternal drops every event while
            // appContext is null.
            appContext = app

            TelnetiaAnalyticsIdentity.ensure(app)

            installed = true
            val p = prefs(app)
            if (!p.contains("anonymous_id")) p.edit().putString("anonymous_id", UUID.randomUUID().toString()).apply()
            // The flag is written before the event is tracked, so app_first_run is queued only
            // once per stored preferences file.
            if (!p.getBoolean("first_run_logged", false)) {
                p.edit().putBoolean("first_run_logged", true).apply()
                track("app_first_run")
            }

            app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStarted(activity: Activity) {
                    startedCount += 1
                    // Only the first start after the count reaches zero opens a session; moving
                    // between activities keeps the count above zero and emits nothing.
                    if (startedCount == 1) {
                        foregroundSince = System.currentTimeMillis()
                        sessionId = TelnetiaAnalyticsIdentity.rotateSession(app)
                        track("app_open")
                    }
                }

                override fun onActivityResumed(activity: Activity) {
                    val full = activity::class.java.name
                    // Falls back to the text after the last dot when simpleName is blank, as it is
                    // for anonymous classes.
                    val simple = activity::class.java.simpleName.ifBlank { full.substringAfterLast('.') }
                    currentScreen = simple
                    screenStarts[full] = System.currentTimeMillis()
                    trackScreen("screen_view_start", simple, full, null)
                    autoScreenEvent(simple, full)
                }

                override fun onActivityPaused(activity: Activity) {
                    val full = activity::class.java.name
                    val simple = activity::class.java.simpleName.ifBlank { full.substringAfterLast('.') }
                    // A pause with no recorded resume uses the current time, giving a duration of
                    // 0; maxOf also clamps a negative result when the clock moves backwards.
                    val start = screenStarts.remove(full) ?: System.currentTimeMillis()
                    val duration = maxOf(0L, System.currentTimeMillis() - start)
                    trackScreen("screen_view_end", simple, full, duration)
                    flushAsync()
                }

                override fun onActivityStopped(activity: Activity) {
                    // Clamped so an unmatched stop cannot push the count below zero.
                    startedCount = maxOf(0, startedCount - 1)
                    if (startedCount == 0) {
                        // For example, foregroundSince 10000 and a stop at 25000 give
                        // foreground_duration_ms 15000.
                        val duration = if (foregroundSince > 0L) maxOf(0L, System.currentTimeMillis() - foregroundSince) else 0L
                        trackInternal("app_background", mapOf("foreground_duration_ms" to duration), currentScreen, null, duration)
                        flushAsync()
                    }
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })

            track("revenue_behavior_tracker_initialized")
            // Sends any events left in the queue from earlier runs.
            flushAsync()
        }
    }

    private fun autoScreenEvent(simple: String, full: String) {
        // Matches against both the simple and the full class name, lowercased. Only the first
        // matching branch fires, so a class named InboxScanActivity yields inbox_opened and never
        // scan_cta_seen.
        val names = (simple + " " + full).lowercase()
        when {
            names.contains("inbox") -> trackScreen("inbox_opened", simple, full, null)
            names.contains("wallet") -> trackScreen("wallet_opened", simple, full, null)
            names.contains("pricing") || names.contains("plan") || names.contains("paywall") -> trackScreen("pricing_opened", simple, full, null)
            names.contains("summary") || names.contains("analysis") || names.contains("transcript") -> trackScreen("summary_viewed", simple, full, null)
            names.contains("scan") -> trackScreen("scan_cta_seen", simple, full, null)
            names.contains("login") || names.contains("auth") || names.contains("sign") -> trackScreen("auth_screen_seen", simple, full, null)
        }
    }

    @JvmStatic fun track(eventName: String) = trackInternal(eventName, emptyMap(), currentScreen, null, null)
    @JvmStatic fun track(eventName: String, payload: Map<String, Any?>) = trackInternal(eventName, payload, currentScreen, null, null)
    @JvmStatic fun trackScreen(eventName: String, screen: String?, activity: String?, durationMs: Long?) = trackInternal(eventName, emptyMap(), screen, activity, durationMs)

    /**
     * Returns without queuing when install has not stored a context or the name is blank; the
     * event name is cut to 120 characters.
     */
    private fun trackInternal(eventName: String, payload: Map<String, Any?>, screen: String?, activity: String?, durationMs: Long?) {
        val ctx = appContext ?: return
        if (eventName.isBlank()) return
        val event = JSONObject()
        event.put("event_id", UUID.randomUUID().toString())
        event.put("event_name", eventName.take(120))
        // Category is chosen from the event name, screen and activity together; for example
        // app_background on screen MainActivity matches no earlier list and lands in "home"
        // through "main".
        event.put("category", categoryFor(eventName + " " + (screen ?: "") + " " + (activity ?: "")))
        event.put("user_id", TelnetiaAnalyticsIdentity.userId(ctx) ?: JSONObject.NULL)
        event.put("anonymous_id", TelnetiaAnalyticsIdentity.anonymousId(ctx))
        event.put("device_id", TelnetiaAnalyticsIdentity.deviceId(ctx))
        event.put("install_id", TelnetiaAnalyticsIdentity.installId(ctx))
        event.put("session_id", TelnetiaAnalyticsIdentity.sessionId(ctx))
        // JSONObject.NULL keeps the key present with a JSON null instead of omitting it.
        event.put("screen", screen ?: JSONObject.NULL)
        event.put("activity", activity ?: JSONObject.NULL)
        if (durationMs != null) event.put("duration_ms", durationMs)
        event.put("occurred_at_ms", System.currentTimeMillis())
        event.put("app_version", appVersion(ctx))
        event.put("app_build", appBuild(ctx))
        event.put("sdk_int", Build.VERSION.SDK_INT)
        event.put("manufacturer", Build.MANUFACTURER ?: "")
        event.put("model", Build.MODEL ?: "")
        event.put("source", "android")
        event.put("payload", safePayload(payload))
        // The event passes through TelnetiaAnalyticsIdentity.enrich after all local fields are set
        // and before it is queued.
        TelnetiaAnalyticsIdentity.enrich(ctx, event)
        enqueue(ctx, event)
    }

    // permission helpers
    @JvmStatic fun permissionSeen(name: String) = track("permission_seen", mapOf("permission" to name))
    @JvmStatic fun permissionGranted(name: String) = track("permission_granted", mapOf("permission" to name))
    @JvmStatic fun permissionDenied(name: String) = track("permission_denied", mapOf("permission" to name))

    // recording helpers
    @JvmStatic fun scanStarted() = track("scan_started")
    @JvmStatic fun scanStarted(extra: Map<String, Any?>) = track("scan_started", extra)
    /**
     * The duration goes into the top-level duration_ms field, not into the payload.
     */
    @JvmStatic fun scanCompleted(recordingsFound: Int, durationMs: Long) = trackInternal("scan_completed", mapOf("recordings_found" to recordingsFound), currentScreen, null, durationMs)
    @JvmStatic fun scanFailed(reason: String) = track("scan_failed", mapOf("reason" to reason))
    @JvmStatic fun recordingsFound(count: Int) = track("recordings_found", mapOf("count" to count))
    @JvmStatic fun inboxEmptySeen() = track("inbox_empty_seen")

    // AI summary helpers
    @JvmStatic fun summaryCtaSeen() = track("summary_cta_seen")
    @JvmStatic fun summaryGenerateClicked() = track("summary_generate_clicked")
    @JvmStatic fun summaryStarted() = track("summary_started")
    @JvmStatic fun summaryCompleted(durationMs: Long, success: Boolean) = trackInternal("summary_completed", mapOf("success" to success), currentScreen, null, durationMs)
    @JvmStatic fun summaryFailed(reason: String) = track("summary_failed", mapOf("reason" to reason))
    @JvmStatic fun lockedFeatureSeen(feature: String) = track("locked_feature_seen", mapOf("feature" to feature))

    // revenue helpers
    @JvmStatic fun paywallSeen(trigger: String) = track("paywall_seen", mapOf("trigger" to trigger))
    @JvmStatic fun paywallCtaClicked(trigger: String) = track("paywall_cta_clicked", mapOf("trigger" to trigger))
    @JvmStatic fun planSelected(plan: String) = track("plan_selected", mapOf("plan" to plan))
    @JvmStatic fun checkoutClicked(plan: String?) = track("checkout_clicked", mapOf("plan" to (plan ?: "")))
    @JvmStatic fun checkoutAbandoned(plan: String?) = track("checkout_abandoned", mapOf("plan" to (plan ?: "")))
    /**
     * Null plan and amount are sent as an empty string and 0.
     */
    @JvmStatic fun paymentSuccess(plan: String?, amountInr: Int?) = track("payment_success", mapOf("plan" to (plan ?: ""), "amount_inr" to (amountInr ?: 0)))
    @JvmStatic fun paymentFailed(reason: String?) = track("payment_failed", mapOf("reason" to (reason ?: "")))
    @JvmStatic fun creditsLowSeen(balance: Int) = track("credits_low_seen", mapOf("balance" to balance))
    @JvmStatic fun creditsEmptySeen() = track("credits_empty_seen")
    @JvmStatic fun offerSeen(offer: String) = track("offer_seen", mapOf("offer" to offer))
    @JvmStatic fun offerAccepted(offer: String) = track("offer_accepted", mapOf("offer" to offer))
    @JvmStatic fun offerDismissed(offer: String) = track("offer_dismissed", mapOf("offer" to offer))

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Creates and stores a new random id when the stored one is missing or blank.
     */
    private fun anonymousId(ctx: Context): String { val p = prefs(ctx); val cur = p.getString("anonymous_id", null); if (cur.isNullOrBlank()) { val v = UUID.randomUUID().toString(); p.edit().putString("anonymous_id", v).apply(); return v }; return cur }
    /**
     * Rewrites the whole queue on each event; with 500 stored, appending one gives length 501,
     * start 1, and the oldest event is dropped. The flush is started outside the lock.
     */
    private fun enqueue(ctx: Context, event: JSONObject) { synchronized(lock) { val arr = readQueue(ctx); arr.put(event); val trimmed = JSONArray(); val start = maxOf(0, arr.length() - MAX_QUEUE); for (i in start until arr.length()) trimmed.put(arr.getJSONObject(i)); prefs(ctx).edit().putString("queue", trimmed.toString()).apply() }; flushAsync() }
    /**
     * Exceptions from the flush are swallowed and the flag is reset in finally, so a failed flush
     * does not block later ones; events queued while a flush runs wait for the next flushAsync
     * call.
     */
    fun flushAsync() { val ctx = appContext ?: return; if (!flushing.compareAndSet(false, true)) return; Thread { try { flushNow(ctx) } catch (_: Throwable) {} finally { flushing.set(false) } }.start() }
    /**
     * Copies up to SEND_BATCH events from the head of the queue under lock, then posts them
     * outside the lock so tracking is not blocked during network I/O. Only after a 2xx response
     * are the sent entries removed, matched by event_id; events appended or shifted meanwhile
     * survive. On failure the queue is left unchanged and the same events are resent on a later
     * flush.
     */
    private fun flushNow(ctx: Context) { val batch = JSONArray(); synchronized(lock) { val arr = readQueue(ctx); val count = minOf(SEND_BATCH, arr.length()); for (i in 0 until count) batch.put(arr.getJSONObject(i)) }; if (batch.length() == 0) return; val payload = JSONObject().put("events", batch).toString(); val ok = postJson(endpoint(ctx), payload); if (ok) { synchronized(lock) { val sent = HashSet<String>(); for (i in 0 until batch.length()) sent.add(batch.getJSONObject(i).optString("event_id")); val arr = readQueue(ctx); val rest = JSONArray(); for (i in 0 until arr.length()) { val e = arr.getJSONObject(i); if (!sent.contains(e.optString("event_id"))) rest.put(e) }; prefs(ctx).edit().putString("queue", rest.toString()).apply() } } }
    /**
     * Unparseable stored JSON is read as an empty queue, and the next enqueue overwrites it.
     */
    private fun readQueue(ctx: Context): JSONArray { return try { JSONArray(prefs(ctx).getString("queue", "[]") ?: "[]") } catch (_: Throwable) { JSONArray() } }
    /**
     * Any exception, timeout (8 seconds for connect and for read) or status outside 200 to 299
     * returns false, which leaves the queue unchanged.
     */
    private fun postJson(url: String, body: String): Boolean { var conn: HttpURLConnection? = null; return try { conn = URL(url).openConnection() as HttpURLConnection; conn.connectTimeout = 8000; conn.readTimeout = 8000; conn.requestMethod = "POST"; conn.doOutput = true; conn.setRequestProperty("Content-Type", "application/json; charset=utf-8"); conn.setRequestProperty("User-Agent", "TelnetiaRevenueBehaviorTracker/v27-compile-safe"); OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(body) }; val code = conn.responseCode; code in 200..299 } catch (_: Throwable) { false } finally { try { conn?.disconnect() } catch (_: Throwable) {} } }
    /**
     * A manifest meta-data value is used only when it is not blank and contains
     * "/api/revenue-behavior/"; otherwise, or on any lookup error, DEFAULT_ENDPOINT is used.
     */
    private fun endpoint(ctx: Context): String { return try { val pm = ctx.packageManager; val info = pm.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA); val bundle = info.metaData; val configured = bundle?.getString("telnetia.behavior.endpoint"); if (!isNullOrBlankCompat(configured) && configured!!.contains("/api/revenue-behavior/")) configured else DEFAULT_ENDPOINT } catch (_: Throwable) { DEFAULT_ENDPOINT } }

    private fun appVersion(ctx: Context): String = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" } catch (_: Throwable) { "" }
    /**
     * longVersionCode is read on API 28 and above and versionCode below that; errors give an empty
     * string.
     */
    private fun appBuild(ctx: Context): String = try { val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0); if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toString() else @Suppress("DEPRECATION") pi.versionCode.toString() } catch (_: Throwable) { "" }

    private fun safePayload(input: Map<String, Any?>): JSONObject {
        val blocked = setOf("audio", "audio_bytes", "transcript", "text", "call_text", "phone", "phone_number", "mobile", "filename", "file_name", "filepath", "path", "contact", "email", "recording_path", "raw_text")
        val out = JSONObject()
        for ((k, v) in input) {
            // The block check compares a lowercased key, so "Phone" and "PHONE" are dropped, but
            // the kept entry is stored under its original case cut to 80 characters. Keys that
            // match in their first 80 characters collide, and the later one wins.
            val key = k.take(80).lowercase()
            if (blocked.contains(key)) continue
            when (v) {
                null -> out.put(k.take(80), JSONObject.NULL)
                is Number -> out.put(k.take(80), v)
                is Boolean -> out.put(k.take(80), v)
                is String -> out.put(k.take(80), v.take(300))
                else -> out.put(k.take(80), v.toString().take(300))
            }
        }
        return out
    }

    private fun discoverUserId(ctx: Context): String? {
        return try {
            // Reads the app's own shared_prefs XML files directly instead of going through the
            // SharedPreferences API.
            val dir = File(ctx.applicationInfo.dataDir, "shared_prefs")
            val files = dir.listFiles() ?: return null
            val names = arrayOf("user_id", "userId", "uid", "account_id", "accountId", "user_key", "userKey")
            val patterns = ArrayList<Pattern>()
            for (n in names) {
                // Three patterns per name cover string, int and long entries, each capturing 1 to
                // 160 characters of value.
                patterns.add(Pattern.compile("<string name=\"" + n + "\">([^<]{1,160})</string>"))
                patterns.add(Pattern.compile("<int name=\"" + n + "\" value=\"([^\"<]{1,160})\""))
                patterns.add(Pattern.compile("<long name=\"" + n + "\" value=\"([^\"<]{1,160})\""))
            }
            var scanned = 0
            for (f in files) {
                scanned++
                if (scanned > 40) break
                val text = try { f.readText().take(24000) } catch (_: Throwable) { "" }
                if (text.isBlank()) continue
                for (p in patterns) {
                    val m = p.matcher(text)
                    if (m.find()) {
                        val v = m.group(1)?.trim()
                        // The first non-blank match without "selftest" in any case is returned; a
                        // rejected match moves on to the next pattern, and any error returns null.
                        if (!isNullOrBlankCompat(v) && v?.contains("selftest", true) == false) return v
                    }
                }
            }
            null
        } catch (_: Throwable) { null }
    }

    /**
     * The first matching list wins, so order decides the category. For example,
     * "permission_denied" becomes "scan", and "scan_completed" never reaches "inbox" even if the
     * screen name holds "recording". "ai" counts only where a word or camel-case part starts
     * ("ai_summary", "AICoachActivity", "SmartAiAssistant"), never inside "main" or "failed".
     */
    private fun categoryFor(text: String): String {
        val s = text.lowercase()
        return when {
            listOf("login", "auth", "signup", "signin", "sign_in", "otp").any { s.contains(it) } -> "auth"
            listOf("scan", "folder", "permission", "recording_discovery").any { s.contains(it) } -> "scan"
            listOf("summary", "summar", "analysis", "analyz", "transcript", "insight").any { s.contains(it) } || Regex("(^|[^A-Za-z0-9])[Aa][Ii]|[a-z0-9]A[Ii]").containsMatchIn(text) -> "ai_summary"
            listOf("inbox", "recording", "call", "timeline").any { s.contains(it) } -> "inbox"
            // These are plain substring checks, so "pro" or "plan" inside a longer word also
            // selects "monetization" when no earlier list matched.
            listOf("wallet", "credit", "pricing", "payment", "checkout", "razorpay", "subscription", "pro", "offer", "paywall", "plan").any { s.contains(it) } -> "monetization"
            listOf("home", "dashboard", "main").any { s.contains(it) } -> "home"
            else -> "general"
        }
    }

    private fun isNullOrBlankCompat(value: String?): Boolean {
        // Treats a string of only whitespace the same as null.
        return value == null || value.trim().isEmpty()
    }

}
