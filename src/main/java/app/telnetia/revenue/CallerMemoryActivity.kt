/*
 * Shows a static, code-built screen that describes per-caller memory features and lists Pro
 * features as locked buttons. The screen sets up system bars and the event client, records that it
 * was opened and adds text views and buttons to a vertical layout inside a scroll view. Locked
 * buttons only report which feature was tapped, and Done closes the screen. Small helpers give
 * each kind of text a consistent size, weight and padding.
 */
package app.telnetia.revenue

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.telnetia.ux.TelnetiaUxRuntimeFix

class CallerMemoryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Failures in system-bar styling or in client setup are swallowed so the screen still
        // opens. The client is installed before the first trackFeature call.
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        try { RevenueEventClient.install(applicationContext) } catch (_: Throwable) {}
        RevenueEventClient.trackFeature("caller_memory_screen_opened", "caller_long_term_memory", true)

        // A ScrollView accepts one child, so all rows go into the single vertical LinearLayout.
        val root = ScrollView(this)
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(18)) }
        root.addView(content)
        content.addView(title("Caller Memory"))
        content.addView(body("Telnetia builds long-term intelligence for every caller: common topics, unique points in this call, behavior changes, risk signals, pending follow-ups, and relationship memory."))

        content.addView(section("This call vs history"))
        content.addView(bullet("Common topics repeated with this caller"))
        content.addView(bullet("Unique points from the latest call"))
        content.addView(bullet("Sentiment shift and risk signals"))
        content.addView(bullet("Pending reminders and next action"))

        content.addView(section("Pro revenue features"))
        content.addView(lockedButton("Ask My Calls", "ask_my_calls_pro_lock"))
        content.addView(lockedButton("Weekly Call Digest", "weekly_digest_pro_lock"))
        content.addView(lockedButton("Contact Memory", "contact_memory_pro_lock"))
        content.addView(lockedButton("PDF Export without watermark", "pdf_export_without_watermark_pro_lock"))
        content.addView(lockedButton("Advanced Risk / Fraud Detection", "advanced_risk_fraud_detection_pro_lock"))

        content.addView(section("New audio auto-detect"))
        content.addView(body("When a new audio file is detected in a user-approved recording folder, Telnetia asks by notification before AI processing. Credits are used only after approval."))

        val back = Button(this).apply { text = "Done"; setOnClickListener { finish() } }
        content.addView(back)
        setContentView(root)
    }

    private fun title(s: String) = TextView(this).apply { text = s; textSize = 26f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.START }
    /**
     * The leading newline adds a blank line above each section heading.
     */
    private fun section(s: String) = TextView(this).apply { text = "\n" + s; textSize = 18f; typeface = Typeface.DEFAULT_BOLD }
    private fun body(s: String) = TextView(this).apply { text = s; textSize = 15f; setPadding(0, dp(8), 0, dp(8)) }
    private fun bullet(s: String) = body("• $s")
    /**
     * Tapping only records a "locked_feature_clicked" event with the feature key. It neither
     * navigates nor unlocks anything.
     */
    private fun lockedButton(label: String, feature: String) = Button(this).apply {
        text = "$label  🔒 Pro"
        setOnClickListener { RevenueEventClient.trackFeature("locked_feature_clicked", feature, true) }
    }
    /**
     * Converts dp to pixels by screen density and truncates. For example, 18 dp at density 2.0
     * gives 36 px, and 3 dp at density 1.5 gives 4.5, which truncates to 4.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
