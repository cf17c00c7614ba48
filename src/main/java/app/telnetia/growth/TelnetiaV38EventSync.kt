/*
 * Each send asks TelnetiaV39AttributionClient.claimIfNeeded first, then builds a JSON event
 * carrying a persistent device key and attribution fields, appends it to a capped JSON array in
 * preferences under a shared lock, and starts a flush. A flush runs at most one worker at a time,
 * gated by an atomic flag, and posts every queued object one by one over HTTP. The worker counts
 * the events that posted by their serialized text. It then re-reads the stored queue under the
 * same lock and removes only that many matching copies, so events added during the network pass
 * survive.
 */
package app.telnetia.growth

import android.content.Context
import app.telnetia.util.TelnetiaDomain
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queues behaviour events in shared preferences and posts them to the backend
 * on a background thread; events that fail to post stay queued.
 */
object TelnetiaV38EventSync {
    private val ENDPOINT: String get() = TelnetiaDomain.API_BASE_URL.trimEnd('/') + "/api/behavior/event"
    private const val ID_PREF = "telnetia_v38_identity"
    private const val QUEUE_PREF = "telnetia_v38_event_queue"
    private const val QUEUE_KEY = "queue_json"
    private const val MAX_QUEUE = 160
    /**
     * Guards flush so a call made while a worker is running returns at once; events enqueued
     * meanwhile wait for a later flush.
     */
    private val flushing = AtomicBoolean(false)
    /**
     * Monitor shared by enqueue and flush's rewrite, so neither overwrites the other's
     * read-modify-write of the queue string.
     */
    private val lock = Any()

    @JvmStatic
    fun send(ctx: Context, eventName: String, props: Map<String, Any?> = emptyMap()) {
        // Every failure here, including one from the attribution claim or enqueue, is swallowed,
        // so callers never see an exception and the event may be dropped.
        try {
            val app = ctx.applicationContext
            TelnetiaV39AttributionClient.claimIfNeeded(app, false)
            enqueue(app, buildEvent(app, eventName, props))
            flush(app)
        } catch (_: Throwable) {
        }
    }

    @JvmStatic
    fun flush(ctx: Context) {
        val app = ctx.applicationContext
        // Only the caller that flips the flag from false to true starts a worker; the finally
        // block resets it even on an empty queue or an early return.
        if (!flushing.compareAndSet(false, true)) return
        thread(name = "telnetia-v39b-event-flush", isDaemon = true) {
            try {
                val queue = readQueue(app)
                if (queue.length() == 0) return@thread
                val remaining = JSONArray()
                // Counts successes by exact serialized JSON, so identical events are matched by
                // number rather than by identity.
                val posted = HashMap<String, Int>()
                for (i in 0 until queue.length()) {
                    val item = queue.optJSONObject(i) ?: continue
                    // A throwing post counts as a failure and the loop moves on to the next event.
                    val ok = try { post(item) } catch (_: Throwable) { false }
                    if (ok) { val s = item.toString(); posted[s] = (posted[s] ?: 0) + 1 }
                }
                // Rewrites the stored queue without the events that posted, keeping failures and
                // events enqueued meanwhile; the lock serialises this write with enqueue.
                synchronized(lock) {
                    // Re-read inside the lock because enqueue may have appended or trimmed items
                    // since the first read.
                    val current = readQueue(app)
                    for (j in 0 until current.length()) {
                        val e = current.optJSONObject(j) ?: continue
                        val s = e.toString()
                        val n = posted[s] ?: 0
                        // Example: if two identical events are stored and both posted, n starts at
                        // 2 and both copies are dropped; if only one posted, the second copy is
                        // kept.
                        if (n > 0) posted[s] = n - 1 else remaining.put(e)
                    }
                    app.getSharedPreferences(QUEUE_PREF, Context.MODE_PRIVATE)
                        .edit().putString(QUEUE_KEY, remaining.toString()).apply()
                }
            } finally {
                flushing.set(false)
            }
        }
    }

    @JvmStatic
    fun userKeyPublic(ctx: Context): String = userKey(ctx.applicationContext)

    /**
     * Caller props are copied first and attribution entries second, so an attribution key
     * overwrites a caller key of the same name.
     */
    private fun buildEvent(ctx: Context, eventName: String, props: Map<String, Any?>): JSONObject {
        val properties = JSONObject()
        props.forEach { (k, v) -> putAny(properties, k, v) }
        val attribution = TelnetiaV39AttributionClient.attributionMap(ctx)
        attribution.forEach { (k, v) -> putAny(properties, k, v) }
        return JSONObject().apply {
            put("event_name", eventName)
            put("user_key", userKey(ctx))
            put("platform", "android")
            put("app_version", "58.2.2")
            put("app_version_code", 113)
            put("source", props["source"]?.toString() ?: "android")
            // Top-level fields fall back through aliases: screen uses screen then page, plan_id
            // uses plan_id, planId, then sku, else an empty string.
            put("screen", props["screen"]?.toString() ?: props["page"]?.toString() ?: "")
            put("plan_id", props["plan_id"]?.toString() ?: props["planId"]?.toString() ?: props["sku"]?.toString() ?: "")
            put("created_at_ms", System.currentTimeMillis())
            // Only pid, campaign and clickid are also lifted to the top level; every attribution
            // entry stays in properties too.
            attribution.forEach { (k, v) ->
                when (k) { "pid", "campaign", "clickid" -> putAny(this, k, v) }
            }
            put("properties", properties)
        }
    }

    /**
     * Synchronized so two threads can't each create a different key on first use; a blank stored
     * value counts as missing and is replaced.
     */
    @Synchronized
    private fun userKey(ctx: Context): String {
        val p = ctx.getSharedPreferences(ID_PREF, Context.MODE_PRIVATE)
        val saved = p.getString("user_key", null)
        if (!saved.isNullOrBlank()) return saved
        val k = "device:${UUID.randomUUID()}"
        p.edit().putString("user_key", k).apply()
        return k
    }

    private fun enqueue(ctx: Context, event: JSONObject) {
        synchronized(lock) {
            val old = readQueue(ctx)
            val fresh = JSONArray()
            // Keeps at most MAX_QUEUE - 1 old events plus the new one, dropping the oldest: with
            // 200 stored, start = 200 - 160 + 1 = 41, so 159 old items plus the event give 160.
            val start = max(0, old.length() - MAX_QUEUE + 1)
            for (i in start until old.length()) old.optJSONObject(i)?.let { fresh.put(it) }
            fresh.put(event)
            ctx.getSharedPreferences(QUEUE_PREF, Context.MODE_PRIVATE).edit()
                .putString(QUEUE_KEY, fresh.toString()).apply()
        }
    }

    /**
     * Missing or unparsable stored text yields an empty array, so a corrupt queue is treated as
     * empty and overwritten on the next write.
     */
    private fun readQueue(ctx: Context): JSONArray = try {
        JSONArray(ctx.getSharedPreferences(QUEUE_PREF, Context.MODE_PRIVATE).getString(QUEUE_KEY, "[]") ?: "[]")
    } catch (_: Throwable) { JSONArray() }

    /**
     * Returns true only for a 2xx status; connection or write errors throw and are caught by
     * flush.
     */
    private fun post(event: JSONObject): Boolean {
        val c = URL(ENDPOINT).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = 8000
        c.readTimeout = 8000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("User-Agent", "TelnetiaAndroid/58.2.2")
        try {
            c.outputStream.use { it.write(event.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // Drains the response body and ignores read errors; the result depends only on the
            // status code.
            try { (if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes() } } catch (_: Throwable) {}
            return code in 200..299
        } finally {
            c.disconnect()
        }
    }

    /**
     * JSON-native values are kept as they are and any other object is stored by toString; null
     * becomes JSON null so the key stays present.
     */
    private fun putAny(obj: JSONObject, key: String, value: Any?) {
        when (value) {
            null -> obj.put(key, JSONObject.NULL)
            is String -> obj.put(key, value)
            is Number -> obj.put(key, value)
            is Boolean -> obj.put(key, value)
            else -> obj.put(key, value.toString())
        }
    }
}
