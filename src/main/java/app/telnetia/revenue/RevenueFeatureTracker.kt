/*
 * Records app usage and feature events as JSON objects, keeps them in a private shared-preferences
 * queue, and posts them to an HTTP endpoint from a background thread. install must run first: it
 * stores the application context, and every track call does nothing until that context is set.
 * Activity lifecycle callbacks give session, screen and foreground-duration events, while the
 * public helpers give named feature events. Every event passes through track, which adds identity,
 * app and category fields, then through enqueue, which caps the queue. flushAsync then sends the
 * oldest batch and removes only the events the server accepted.
 */
package app.telnetia.revenue

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import app.telnetia.util.TelnetiaDomain
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queues revenue/feature events in shared preferences and posts them to the backend in batches.
 *
 * Activation: call RevenueFeatureTracker.install(context).
 *
 * The backend endpoint can be overridden with the application manifest meta-data named
 * telnetia.revenue.features.endpoint.
 *
 * Payload keys that may carry audio, transcripts, phone numbers, e-mails, contacts,
 * file names or file paths are dropped before sending.
 */
object RevenueFeatureTracker {
    /**
     * One preferences file holds the event queue under "queue", the persisted anonymous id, and
     * the first_run_logged flag.
     */
    private const val PREFS = "telnetia_revenue_features_v29"
    /**
     * Recomputed on each read; trimEnd removes trailing slashes, so a base ending in "/" still
     * joins the path with a single slash.
     */
    private val DEFAULT_ENDPOINT: String get() = TelnetiaDomain.API_BASE_URL.trimEnd('/') + "/api/revenue/features/events"
    /**
     * enqueue keeps only the newest 500 events, so the 501st event pushes out the oldest one.
     */
    private const val MAX_QUEUE = 500
    /**
     * Each flushNow sends at most the 75 oldest queued events, and later events wait for a later
     * flush.
     */
    private const val SEND_BATCH = 75

    @Volatile private var installed = false
    private val lock = Any()
    /**
     * Set while a flush thread runs, so only one upload is in flight at a time.
     */
    internal val flushing = AtomicBoolean(false)
    /**
     * Keyed by the full class name, so two live instances of the same activity class share one
     * start time.
     */
    internal val screenStarts = ConcurrentHashMap<String, Long>()
    /**
     * Counts started but not yet stopped activities; a change from 0 to 1 opens a session and a
     * change back to 0 marks the app as backgrounded.
     */
    @Volatile internal var startedCount = 0
    @Volatile internal var foregroundSince: Long = 0L
    @Volatile internal var currentScreen: String? = null
    @Volatile private var appContext: Context? = null
    /**
     * Replaced each time the app returns to the foreground, so events from one foreground stretch
     * share one id.
     */
    @Volatile private var sessionId: String = UUID.randomUUID().toString()

    /**
     * Uses double-checked locking on installed. If the application context is not an Application,
     * it returns with installed still false, so a later call can try again.
     */
    fun install(context: Context) {
        if (installed) return
        synchronized(lock) {
            if (installed) return
            val app = context.applicationContext as? Application ?: return
            appContext = app
            // appContext must be set before the first track call below, because track drops events
            // while it is null.
            installed = true
            anonymousId(app)
            // The flag is written before the event is tracked, so this event is queued at most
            // once per install of the data. track reaches enqueue, which locks the same monitor
            // again on this thread; Kotlin's synchronized is reentrant, so this does not deadlock.
            if (!prefs(app).getBoolean("first_run_logged", false)) {
                prefs(app).edit().putBoolean("first_run_logged", true).apply()
                track("revenue_feature_first_run")
            }
            app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {
                    startedCount += 1
                    // Only the first started activity counts as an app open. Switching between
                    // activities keeps the count above zero, so the session id stays the same.
                    if (startedCount == 1) { foregroundSince = System.currentTimeMillis(); sessionId = UUID.randomUUID().toString(); track("app_open") }
                }
                override fun onActivityResumed(activity: Activity) {
                    // simpleName is empty for anonymous classes, so the last segment of the full
                    // name is used instead.
                    val screen = activity.javaClass.simpleName.ifBlankCompat(activity.javaClass.name.substringAfterLast('.'))
                    currentScreen = screen
                    screenStarts[activity.javaClass.name] = System.currentTimeMillis()
                    track("screen_view_start", mapOf("activity_full_name" to activity.javaClass.name), screen = screen, activity = activity.javaClass.name, durationMs = null)
                    autoScreenEvent(screen, activity.javaClass.name)
                }
                override fun onActivityPaused(activity: Activity) {
                    val key = activity.javaClass.name
                    val screen = activity.javaClass.simpleName.ifBlankCompat(activity.javaClass.name.substringAfterLast('.'))
                    // If no start time was recorded for this class, the start defaults to now,
                    // which gives a duration of 0.
                    val started = screenStarts.remove(key) ?: System.currentTimeMillis()
                    val dur = max(0L, System.currentTimeMillis() - started)
                    track("screen_view_end", mapOf("activity_full_name" to activity.javaClass.name), screen = screen, activity = activity.javaClass.name, durationMs = dur)
                    flushAsync()
                }
                override fun onActivityStopped(activity: Activity) {
                    // Clamped at 0 so that an unmatched stop cannot drive the count negative.
                    startedCount = max(0, startedCount - 1)
                    if (startedCount == 0) {
                        // foregroundSince stays 0 until the first start, which makes the duration
                        // 0 instead of the full epoch time.
                        val dur = if (foregroundSince > 0L) max(0L, System.currentTimeMillis() - foregroundSince) else 0L
                        track("app_background", mapOf("foreground_duration_ms" to dur), screen = currentScreen, activity = null, durationMs = dur)
                        flushAsync()
                    }
                }
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
            track("revenue_feature_tracker_initialized", mapOf("patch" to "v29_final_no_plan_change"))
            flushAsync()
        }
    }

    /**
     * These overloads pass currentScreen as the screen and give no activity or duration.
     */
    @JvmStatic fun track(eventName: String) = track(eventName, emptyMap())
    @JvmStatic fun track(eventName: String, payload: Map<String, Any?>) = track(eventName, payload, currentScreen, null, null)

    @JvmStatic fun firstSummaryCtaSeen() = track("first_ai_summary_cta_seen")
    @JvmStatic fun demoCallOpened(id: String) = track("demo_call_opened", mapOf("demo_id" to id))
    @JvmStatic fun autoFolderDetectorOpened() = track("auto_folder_detector_opened")
    @JvmStatic fun folderPickerOpened() = track("folder_picker_opened")
    @JvmStatic fun emptyInboxRescueSeen() = track("empty_inbox_rescue_seen")
    @JvmStatic fun previewLockSeen(feature: String) = track("preview_lock_seen", mapOf("feature" to feature))
    @JvmStatic fun lockedFeatureSeen(feature: String) = track("locked_feature_seen", mapOf("feature" to feature))
    @JvmStatic fun paywallSeen(trigger: String) = track("paywall_seen", mapOf("trigger" to trigger))
    @JvmStatic fun askMyCallsSubmitted() = track("ask_my_calls_submitted")
    @JvmStatic fun smartReminderCreated() = track("smart_reminder_created")
    @JvmStatic fun riskAlertSeen() = track("risk_alert_seen")
    @JvmStatic fun shareInviteClicked() = track("share_invite_clicked")
    @JvmStatic fun shareSummaryClicked() = track("share_summary_clicked")
    @JvmStatic fun earnCreditsClicked() = track("earn_credits_clicked")

    /**
     * Plan events mark plans_locked as true, and track also copies plan_id to the top level of the
     * event.
     */
    @JvmStatic fun planSelected(planId: String) = track("plan_selected", mapOf("plan_id" to planId, "plans_locked" to true))
    @JvmStatic fun checkoutClicked(planId: String) = track("checkout_clicked", mapOf("plan_id" to planId, "plans_locked" to true))
    @JvmStatic fun checkoutAbandoned(planId: String) = track("checkout_abandoned", mapOf("plan_id" to planId, "plans_locked" to true))

    /**
     * Events are dropped before install and when the name is blank. The category is chosen from
     * the name plus the screen and activity. Each call also scans preference files for a user id
     * on the calling thread.
     */
    fun track(eventName: String, payload: Map<String, Any?>, screen: String?, activity: String?, durationMs: Long?) {
        val ctx = appContext ?: return
        if (eventName.trim().isEmpty()) return
        val event = JSONObject()
        event.put("event_id", UUID.randomUUID().toString())
        event.put("event_name", eventName.takeCompat(120))
        event.put("category", categoryFor(eventName + " " + (screen ?: "") + " " + (activity ?: "")))
        val uid = discoverUserId(ctx); event.put("user_id", uid ?: JSONObject.NULL)
        event.put("anonymous_id", anonymousId(ctx))
        event.put("session_id", sessionId)
        event.put("screen", screen ?: JSONObject.NULL)
        event.put("activity", activity ?: JSONObject.NULL)
        if (durationMs != null) event.put("duration_ms", durationMs)
        event.put("occurred_at_ms", System.currentTimeMillis())
        event.put("app_version", appVersion(ctx))
        event.put("app_build", appBuild(ctx))
        event.put("source", "android")
        event.put("payload", safePayload(payload))
        // Only a String plan_id is promoted to the top level; other types stay only inside the
        // payload.
        val planId = payload["plan_id"]
        if (planId is String) event.put("plan_id", planId)
        enqueue(ctx, event)
    }

    /**
     * The first match wins in this order. For example, "PlanInboxActivity" lowercased contains
     * "inbox", so only inbox_opened is tracked, never pricing_opened.
     */
    private fun autoScreenEvent(simple: String, full: String) {
        val s = (simple + " " + full).lowercase(Locale.getDefault())
        when {
            s.contains("inbox") -> track("inbox_opened", emptyMap(), screen = simple, activity = full, durationMs = null)
            s.contains("wallet") -> track("wallet_opened", emptyMap(), screen = simple, activity = full, durationMs = null)
            s.contains("pricing") || s.contains("plan") || s.contains("paywall") -> track("pricing_opened", emptyMap(), screen = simple, activity = full, durationMs = null)
            s.contains("summary") || s.contains("analysis") || s.contains("transcript") -> track("summary_viewed", emptyMap(), screen = simple, activity = full, durationMs = null)
            s.contains("scan") -> track("scan_screen_seen", emptyMap(), screen = simple, activity = full, durationMs = null)
            s.contains("login") || s.contains("auth") || s.contains("sign") -> track("auth_screen_seen", emptyMap(), screen = simple, activity = full, durationMs = null)
        }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * The id is created and stored on first use and is reused afterward; a stored blank value is
     * replaced.
     */
    private fun anonymousId(ctx: Context): String { val p = prefs(ctx); var id = p.getString("anonymous_id", null); if (isNullOrBlankCompat(id)) { id = UUID.randomUUID().toString(); p.edit().putString("anonymous_id", id).apply() }; return id ?: "" }

    /**
     * Appends the event and then keeps the last MAX_QUEUE entries. With 500 stored plus one new
     * event, the copy starts at index 1 and the oldest event is dropped. apply writes the change
     * asynchronously.
     */
    private fun enqueue(ctx: Context, event: JSONObject) {
        synchronized(lock) {
            val arr = readQueue(ctx)
            arr.put(event)
            val trimmed = JSONArray(); for (i in max(0, arr.length()-MAX_QUEUE) until arr.length()) trimmed.put(arr.getJSONObject(i))
            prefs(ctx).edit().putString("queue", trimmed.toString()).apply()
        }
        flushAsync()
    }

    /**
     * If a flush is already running, this call returns at once and is not queued, so events added
     * meanwhile wait for the next trigger. Errors on the thread are swallowed, and finally always
     * clears the flag.
     */
    fun flushAsync() {
        val ctx = appContext ?: return
        if (!flushing.compareAndSet(false, true)) return
        Thread { try { flushNow(ctx) } catch (_: Throwable) {} finally { flushing.set(false) } }.start()
    }

    /**
     * The batch is copied from the oldest end under the lock, but the network post runs without
     * the lock, so enqueue is not blocked while the request is in flight.
     */
    private fun flushNow(ctx: Context) {
        val batch = JSONArray(); synchronized(lock) { val arr = readQueue(ctx); for (i in 0 until min(SEND_BATCH, arr.length())) batch.put(arr.getJSONObject(i)) }
        if (batch.length() == 0) return
        val endpoint = endpoint(ctx)
        val body = JSONObject().put("events", batch).toString()
        val ok = postJson(endpoint, body)
        // Re-read the queue instead of reusing the snapshot, so events added while the request was
        // in flight are kept. Sent events are removed by event_id, since trimming during the
        // request can shift their positions.
        if (ok) synchronized(lock) { val sent = HashSet<String>(); for (i in 0 until batch.length()) sent.add(batch.getJSONObject(i).optString("event_id")); val arr = readQueue(ctx); val remaining = JSONArray(); for (i in 0 until arr.length()) { val e = arr.getJSONObject(i); if (!sent.contains(e.optString("event_id"))) remaining.put(e) }; prefs(ctx).edit().putString("queue", remaining.toString()).apply() }
    }

    /**
     * A missing or unparsable queue reads as empty, and the next enqueue overwrites it.
     */
    private fun readQueue(ctx: Context): JSONArray = try { JSONArray(prefs(ctx).getString("queue", "[]") ?: "[]") } catch (_: Throwable) { JSONArray() }
    /**
     * Only a 2xx response counts as success. Any exception, timeout or other status returns false,
     * which leaves the batch queued for a later flush. Both connect and read time out after 8
     * seconds.
     */
    private fun postJson(url: String, body: String): Boolean {
        var c: HttpURLConnection? = null
        return try { c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 8000; requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8"); setRequestProperty("User-Agent", "TelnetiaRevenueFeatures/v29-no-plan-change") }; OutputStreamWriter(c.outputStream, "UTF-8").use { it.write(body) }; val code = c.responseCode; code in 200..299 } catch (_: Throwable) { false } finally { try { c?.disconnect() } catch (_: Throwable) {} }
    }
    /**
     * The manifest meta-data value is used when it is present and not blank; otherwise, or on any
     * lookup error, DEFAULT_ENDPOINT is used.
     */
    private fun endpoint(ctx: Context): String = try { val ai = ctx.packageManager.getApplicationInfo(ctx.packageName, android.content.pm.PackageManager.GET_META_DATA); val v = ai.metaData?.getString("telnetia.revenue.features.endpoint"); if (isNullOrBlankCompat(v)) DEFAULT_ENDPOINT else v!! } catch (_: Throwable) { DEFAULT_ENDPOINT }
    private fun appVersion(ctx: Context): String = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" } catch (_: Throwable) { "" }
    /**
     * longVersionCode is read on API 28 and above, and the deprecated int versionCode is read
     * below that.
     */
    private fun appBuild(ctx: Context): String = try { val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toString() else @Suppress("DEPRECATION") pi.versionCode.toString() } catch (_: Throwable) { "" }
    /**
     * Keys are cut to 80 characters and then compared in lowercase against the blocked set.
     * Matching is on the whole key, so "Phone" is dropped but "phone_hint" is kept. Strings and
     * other objects become strings of at most 300 characters, while numbers, booleans and nulls
     * are kept as they are.
     */
    private fun safePayload(input: Map<String, Any?>): JSONObject { val blocked = setOf("audio","audio_bytes","transcript","text","call_text","raw_text","phone","phone_number","mobile","filename","file_name","filepath","path","contact","email","recording_path","file_uri","uri"); val o = JSONObject(); input.forEach { (k, v) -> val key = k.takeCompat(80); if (blocked.contains(key.lowercase(Locale.getDefault()))) return@forEach; when(v){ null->o.put(key,JSONObject.NULL); is String->o.put(key,v.takeCompat(300)); is Number->o.put(key,v); is Boolean->o.put(key,v); else->o.put(key,v.toString().takeCompat(300)) } }; return o }
    // Looks for a user id entry in the first 40 shared_prefs XML files of the app.
    private fun discoverUserId(ctx: Context): String? = try { val dir = File(ctx.applicationInfo.dataDir, "shared_prefs"); val files = dir.listFiles() ?: return null; val keys = listOf("user_id","userId","uid","account_id","accountId","user_key","userKey"); var c=0; for (f in files) { if (c++ >= 40) break; val txt = try { f.readText().takeCompat(24000) } catch (_: Throwable) { "" }; for (k in keys) { listOf("<string name=\"$k\">","<int name=\"$k\" value=\"","<long name=\"$k\" value=\"").forEach { marker -> val i=txt.indexOf(marker); if (i>=0) { val st=i+marker.length; val end=if(marker.contains("<string")) txt.indexOf("</string>", st) else txt.indexOf("\"", st); if(end>st){ val out=txt.substring(st,end).trim(); if(out.isNotEmpty() && !out.contains("selftest",true)) return out.takeCompat(160)} } } } }; null } catch (_: Throwable) { null }
    /**
     * The first matching list wins, and matching is by substring over the event name plus the
     * screen and activity; "ai" counts only where a word or camel-case part starts, so
     * "risk_alert_seen MainActivity" becomes "retention_value".
     */
    private fun categoryFor(text: String): String { val t=text.lowercase(Locale.getDefault()); return when { listOf("login","auth","signup","signin","otp").any{t.contains(it)}->"auth"; listOf("permission","folder","scan","recording").any{t.contains(it)}->"activation_scan"; listOf("summary","analysis","ask_calls","preview_lock").any{t.contains(it)} || Regex("(^|[^A-Za-z0-9])[Aa][Ii]|[a-z0-9]A[Ii]").containsMatchIn(text)->"ai_value"; listOf("paywall","pricing","checkout","payment","credit","wallet","offer","plan").any{t.contains(it)}->"monetization"; listOf("share","referral","invite").any{t.contains(it)}->"growth"; listOf("reminder","memory","fraud","risk","spam").any{t.contains(it)}->"retention_value"; else->"general" } }
    /**
     * Whitespace-only strings count as blank, so "  " returns true.
     */
    private fun isNullOrBlankCompat(value: String?): Boolean = value == null || value.trim().isEmpty()
    private fun String.ifBlankCompat(other: String): String = if (isNullOrBlankCompat(this)) other else this
    /**
     * Truncates to n UTF-16 chars, so "abcdef".takeCompat(3) gives "abc", and shorter strings are
     * returned unchanged.
     */
    private fun String.takeCompat(n: Int): String = if (length > n) substring(0, n) else this
}
