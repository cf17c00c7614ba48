/*
 * Nudges users toward a first result with a dismissible card over an activity's content and an
 * inline block for an empty inbox, each offering a sample summary, a scan, or help. install gates
 * the card through shouldShow, which reads and updates counters in one SharedPreferences file,
 * then posts attachValueCard to the main thread after a delay; attachOnboardingDemo skips that
 * gate. Both UIs route taps to openDemo and openScan, which log an event and start an activity.
 * Once markClicked has counted any tap on the card, install never shows it again.
 */
package app.telnetia.growth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.analytics.TelnetiaAnalyticsIdentity
import app.telnetia.conversion.WhatsAppConversion
import app.telnetia.ui.v2.AudioScanPermissionV2Activity
import app.telnetia.ui.v2.ScannedAudioInboxV725Activity

object TelnetiaActivationJourney {

    private const val PREF = "telnetia_activation_journey_v37"
    /**
     * Key for the view tag set on the activity's content root, so the card is attached at most
     * once per root.
     */
    private const val CARD_TAG = 1446461763

    @JvmStatic
    fun install(activity: Activity, source: String = "main") {
        TelnetiaAnalyticsIdentity.ensure(activity)
        BehaviorTracker.track("activation_journey_seen", mapOf("source" to source))

        // shouldShow already counts this showing, so the count is used even if the delayed attach
        // later bails out because the activity is finishing.
        if (!shouldShow(activity, source)) return

        Handler(Looper.getMainLooper()).postDelayed({
            attachValueCard(activity, source)
        }, 600L)
    }

    /** Shows the value card during onboarding without the frequency checks of [install]. */
    @JvmStatic
    fun attachOnboardingDemo(activity: Activity, source: String = "onboarding") {
        TelnetiaAnalyticsIdentity.ensure(activity)
        Handler(Looper.getMainLooper()).postDelayed({
            attachValueCard(activity, source)
        }, 350L)
    }

    /** Adds inline one-tap paths (sample, scan, help) to an empty inbox list. */
    @JvmStatic
    fun addEmptyInboxRescue(context: Context, list: LinearLayout, source: String = "empty_inbox") {
        // Any failure is swallowed, so the inbox list is left without the block.
        try {
            BehaviorTracker.track("empty_inbox_rescue_inline_seen", mapOf("source" to source))
            val box = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
            }
            TextView(context).apply {
                text = "No recordings yet — try Telnetia in 10 seconds"
                textSize = 17f
                typeface = Typeface.DEFAULT_BOLD
            }.also { box.addView(it) }
            TextView(context).apply {
                text = "View a sample AI summary, choose folder, or scan again. Do not wait on an empty inbox."
                textSize = 14f
                setPadding(0, dp(context, 6), 0, dp(context, 8))
            }.also { box.addView(it) }
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            Button(context).apply {
                text = "Try sample AI summary"
                isAllCaps = false
                styleButton(context, this, 0xFF0EA5E9.toInt())
                setOnClickListener { openDemo(context, source) }
            }.also { row.addView(it) }
            Button(context).apply {
                text = "Scan recordings"
                isAllCaps = false
                styleButton(context, this, 0xFF10B981.toInt())
                setOnClickListener { openScan(context, source) }
            }.also { row.addView(it) }
            Button(context).apply {
                text = "Need help? Smart AI Assistant"
                isAllCaps = false
                styleButton(context, this, 0xFF22C55E.toInt())
                setOnClickListener {
                    WhatsAppConversion.openBusinessChat(
                        context,
                        "empty_inbox_help",
                        WhatsAppConversion.recommendedMessage(
                            "empty_inbox_help",
                            null,
                            null
                        ),
                        null,
                    )
                }
            }.also { row.addView(it) }
            box.addView(row)
            list.addView(box)
        } catch (_: Throwable) {}
    }

    @JvmStatic
    fun openDemo(context: Context, source: String = "activation") {
        BehaviorTracker.track("sample_summary_opened", mapOf("source" to source))
        val intent = Intent(context, DemoCallsActivity::class.java)
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    @JvmStatic
    fun openScan(context: Context, source: String = "activation") {
        BehaviorTracker.track("scan_cta_clicked", mapOf("source" to source))
        val intent = Intent(context, AudioScanPermissionV2Activity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If starting the permission screen throws, the inbox screen is opened instead; that
        // second start is not wrapped, so its failure reaches the caller.
        runCatching { context.startActivity(intent) }.onFailure {
            context.startActivity(Intent(context, ScannedAudioInboxV725Activity::class.java).apply {
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }

    /**
     * Builds the card and adds it to the bottom of the content FrameLayout. The three actions each
     * record a click and remove the card. Errors are swallowed, and the timestamp is written only
     * after a successful add.
     */
    private fun attachValueCard(activity: Activity, source: String) {
        try {
            // The call arrives after a delay, by which time the activity may be finishing or
            // destroyed.
            if (activity.isFinishing || activity.isDestroyed) return
            val root = activity.window?.decorView?.findViewById<FrameLayout>(android.R.id.content) ?: return
            // The tag stays true after the card is removed, so a dismissed card never reappears on
            // the same root.
            if (root.getTag(CARD_TAG) == true) return
            root.setTag(CARD_TAG, true)

            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12))
                setBackgroundColor(0xEE111827.toInt())
            }
            TextView(activity).apply {
                text = "See Telnetia AI before payment"
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
            }.also { card.addView(it) }
            TextView(activity).apply {
                text = "Try a sample summary, then scan your own recordings. Login is needed only for account/payment sync."
                setTextColor(0xFFE5E7EB.toInt())
                textSize = 13f
                setPadding(0, dp(activity, 4), 0, dp(activity, 8))
            }.also { card.addView(it) }
            Button(activity).apply {
                text = "Try sample AI summary"
                isAllCaps = false
                styleButton(activity, this, 0xFF0EA5E9.toInt())
                // The click is recorded before navigation, so any action, including "Not now",
                // sets click_count above zero and disables install for good.
                setOnClickListener { markClicked(activity, "demo"); root.removeView(card); openDemo(activity, source) }
            }.also { card.addView(it) }
            Button(activity).apply {
                text = "Scan my recordings"
                isAllCaps = false
                styleButton(activity, this, 0xFF10B981.toInt())
                setOnClickListener { markClicked(activity, "scan"); root.removeView(card); openScan(activity, source) }
            }.also { card.addView(it) }
            TextView(activity).apply {
                text = "Not now"
                setTextColor(0xFFD1D5DB.toInt())
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(0, dp(activity, 8), 0, 0)
                setOnClickListener { markClicked(activity, "dismiss"); root.removeView(card); Toast.makeText(activity, "You can try sample summary anytime", Toast.LENGTH_SHORT).show() }
            }.also { card.addView(it) }

            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM
                // Margins are in dp converted by dp(): at density 2.0 the 124 dp bottom margin
                // becomes 248 px.
                setMargins(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 124))
            }
            root.addView(card, params)
            // The eight-hour cooldown in shouldShow is measured from here, the moment the card was
            // actually added.
            pref(activity).edit().putLong("last_card_ms", System.currentTimeMillis()).apply()
            BehaviorTracker.track("activation_value_card_seen", mapOf("source" to source))
        } catch (_: Throwable) {
        }
    }

    private fun styleButton(context: Context, button: Button, color: Int) {
        // Forces an enabled, fully opaque look regardless of the button's prior state, with white
        // text over the given tint.
        button.isEnabled = true
        button.alpha = 1f
        button.minHeight = dp(context, 52)
        button.setTextColor(0xFFFFFFFF.toInt())
        button.backgroundTintList = ColorStateList.valueOf(color)
    }

    private fun markClicked(context: Context, action: String) {
        val p = pref(context)
        // Read-then-increment with apply(); two taps in quick succession both read the stored
        // value before either write lands only if the edits interleave, so the count is
        // approximate but always ends above zero.
        p.edit().putInt("click_count", p.getInt("click_count", 0) + 1).apply()
        BehaviorTracker.track("activation_value_card_clicked", mapOf("action" to action))
    }

    private fun shouldShow(context: Context, source: String): Boolean {
        val p = pref(context)
        // Any earlier tap on the card, from any source, blocks it permanently.
        if (p.getInt("click_count", 0) > 0) return false
        val last = p.getLong("last_card_ms", 0L)
        // Eight hours is 28,800,000 ms. A card shown at 09:00 blocks all sources until 17:00. With
        // no stored time, last is 0, so the difference is huge and the check passes.
        if (System.currentTimeMillis() - last < 8L * 60L * 60L * 1000L) return false
        // Each source has its own limit of three showings, while click_count and last_card_ms are
        // shared by all sources.
        val key = "shown_count_" + source
        val count = p.getInt(key, 0)
        if (count >= 3) return false
        // The count is incremented here, before the card is attached, so a source that reached
        // three is refused even if some showings never became visible.
        p.edit().putInt(key, count + 1).apply()
        return true
    }

    /**
     * The application context is used so the same preferences file is read whatever Context the
     * caller passes.
     */
    private fun pref(context: Context) = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    /**
     * Converts dp to pixels and truncates: 14 dp at density 2.75 gives 38.5, stored as 38.
     */
    private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()
}
