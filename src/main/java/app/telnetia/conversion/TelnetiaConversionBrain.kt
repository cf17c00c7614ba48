/*
 * Keeps per-install counters of screen opens and events in one SharedPreferences file and sends
 * each event to a backend endpoint. Activities call onActivityOpened, which counts the open and
 * records a screen_open event. Later, on the view's message queue, it decides whether to show an
 * upgrade dialog. The dialog buttons and the upgrade and checkout launchers also go through track,
 * which posts on a background thread. Network and dialog errors are swallowed, so tracking does
 * not stop the UI. The install id is made on the first post and reused for every later one.
 */
package app.telnetia.conversion

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent

import app.telnetia.payments.PlanPickerActivity
import app.telnetia.util.TelnetiaDomain

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.json.JSONObject

/**
 * Client conversion brain.
 * It collects lightweight local + backend events and shows a gentle upgrade guide.
 */
object TelnetiaConversionBrain {
    private const val PREFS = "telnetia_conversion_v15u5"
    /**
     * Trailing slashes are trimmed so a base ending in '/' does not put '//' before the endpoint
     * path.
     */
    private val BASE_URL: String get() = TelnetiaDomain.API_BASE_URL.trimEnd('/')
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, the least gap between guides on ordinary screens.
     */
    private const val GUIDE_INTERVAL_MS = 6L * 60L * 60L * 1000L

    fun onActivityOpened(activity: Activity, screen: String) {
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val total = sp.getInt("screen_open_total", 0) + 1
        // The total is incremented before the write, so the event sent below carries the count
        // that includes this open. Example: the third open sends total "3".
        sp.edit().putInt("screen_open_total", total).putInt("screen_open_$screen", sp.getInt("screen_open_$screen", 0) + 1).putString("last_screen", screen).putLong("last_seen_ms", System.currentTimeMillis()).apply()
        track(activity, "screen_open", mapOf("screen" to screen, "total" to total.toString()))
        // Posting to the decor view defers the dialog until the activity's queued work runs. Any
        // failure in the guide is ignored.
        activity.window.decorView.post {
            try {
                maybeShowGuide(activity, screen)
            } catch (_: Throwable) {}
        }
    }

    fun track(context: Context, eventName: String, attrs: Map<String, String> = emptyMap()) {
        val ctx = context.applicationContext
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val count = sp.getInt("event_" + eventName, 0) + 1
        sp.edit().putInt("event_" + eventName, count).putLong("last_event_ms", System.currentTimeMillis()).apply()
        // Each event gets its own thread, so the HTTP post never runs on the caller's thread. The
        // local counter is already saved before the post starts.
        Thread {
            try { postEvent(ctx, eventName, attrs) } catch (_: Throwable) {}
        }.start()
    }

    fun openUpgrade(context: Context, source: String) {
        track(context, "upgrade_opened", mapOf("source" to source))
        val i = Intent(context, TelnetiaSmartUpgradeActivity::class.java).putExtra("source", source)
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (context !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
    }

    fun openCheckout(context: Context, sku: String, source: String) {
        track(context, "checkout_clicked", mapOf("sku" to sku, "source" to source))
        try {
            val i = PlanPickerActivity.intent(context, sku).putExtra("source", source)
            if (context !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        } catch (_: Throwable) {
            val i = Intent(context, TelnetiaSmartUpgradeActivity::class.java).putExtra("source", source + "_checkout_fallback")
            if (context !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { context.startActivity(i) } catch (_: Throwable) {}
        }
    }

    private fun maybeShowGuide(activity: Activity, screen: String) {
        if (activity.isFinishing || activity.isDestroyed) return
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (sp.getBoolean("paid_detected", false)) return
        val now = System.currentTimeMillis()
        val last = sp.getLong("last_guide_ms", 0L)
        val total = sp.getInt("screen_open_total", 0)
        // Screens whose names contain Plan, Payment, Wallet or Price (any case) skip both gates
        // below.
        val important = screen.contains("Plan", true) || screen.contains("Payment", true) || screen.contains("Wallet", true) || screen.contains("Price", true)
        if (!important && total < 4) return
        // Example: on an ordinary screen with total 5 and the last guide 2 hours ago, 2 h < 6 h,
        // so nothing shows. With last_guide_ms still 0, the first open from the fourth onward
        // shows the guide.
        if (!important && now - last < GUIDE_INTERVAL_MS) return
        // The time is saved before the dialog is built, so a failure while showing it still starts
        // the interval.
        sp.edit().putLong("last_guide_ms", now).apply()
        val msg = if (important) "You are one step away from unlocking full Telnetia value.\n\nBest choice: Pro Monthly credits / Pro ₹299/month for regular AI call intelligence.\n\nFor light usage, buy a credit pack and keep credits ready." else "Saira AI is your Telnetia guide. She is clearly an AI assistant.\n\nUse your free credits first, then upgrade when Telnetia saves time or finds a valuable follow-up."
        AlertDialog.Builder(activity).setTitle("Saira AI • Telnetia guide").setMessage(msg)
            .setPositiveButton("Unlock Pro ₹299/month") { _, _ -> openUpgrade(activity, "guide_pro_" + screen) }
            .setNeutralButton("Credit packs") { _, _ -> openUpgrade(activity, "guide_credits_" + screen) }
            .setNegativeButton("Later") { d, _ -> track(activity, "guide_later", mapOf("screen" to screen)); d.dismiss() }
            .show()
        track(activity, "guide_shown", mapOf("screen" to screen))
    }

    /**
     * Synchronized because several event threads may call this at once. Without the lock, two
     * could each make and store a different id.
     */
    @Synchronized
    private fun installId(context: Context): String {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = sp.getString("install_id", null)
        if (!existing.isNullOrBlank()) return existing
        val id = UUID.randomUUID().toString()
        sp.edit().putString("install_id", id).apply()
        return id
    }

    private fun postEvent(context: Context, eventName: String, attrs: Map<String, String>) {
        val json = JSONObject()
        json.put("install_id", installId(context))
        json.put("event_name", eventName)
        json.put("source", "android_v15u5")
        val a = JSONObject()
        attrs.forEach { (k, v) -> a.put(k, v) }
        json.put("attrs", a)
        val url = URL(BASE_URL + "/api/conversion/v15u5/event")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"; connectTimeout = 2500; readTimeout = 2500; doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
        } catch (e: Throwable) {
            conn.disconnect()
            throw e
        }
        // Reading the input stream completes the request. Errors from an error response are
        // ignored here.
        try { conn.inputStream.close() } catch (_: Throwable) {}
        conn.disconnect()
    }
}
