/*
 * Shows every stored transcript as a scrolling list of cards, built in code, with a button that
 * opens audio scanning. onCreate builds the fixed layout once and then observes the transcript
 * table. Each time the table changes, render rebuilds all the cards. Each card shows the source
 * name, relative age, duration, credits charged and a short text preview. Its two buttons open the
 * transcript player or the summary screen, passing the record's id. The empty-state message and
 * the card list sit in the same root, and render shows one or the other.
 */
package app.telnetia.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.telnetia.TelnetiaApplication
import app.telnetia.data.Transcript
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.v2.AiSummaryV2Activity
import app.telnetia.ui.v2.AudioScanPermissionV2Activity
import app.telnetia.ui.v2.TranscriptPlayerV2Activity
import app.telnetia.ux.TelnetiaUxRuntimeFix

class HistoryActivity : ComponentActivity() {
    /**
     * The cast requires the manifest to declare TelnetiaApplication as the application class;
     * otherwise this getter throws ClassCastException.
     */
    private val telnetiaApp: TelnetiaApplication get() = applicationContext as TelnetiaApplication
    /**
     * Both list and empty are set in buildUi, which onCreate calls before registering the
     * observer, so render never meets them uninitialized.
     */
    private lateinit var list: LinearLayout
    private lateinit var empty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any Throwable from styling the system bars or from push registration is discarded, so
        // the screen still builds.
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) { }
        try { TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) { }
        buildUi()
        // The observer is tied to this activity's lifecycle, so render runs only while the
        // activity is started and stops once it is destroyed.
        telnetiaApp.database.transcripts().observeAll().observe(this) { render(it) }
    }

    private fun buildUi() {
        // The 120dp bottom padding together with clipToPadding = false lets the last card scroll
        // above the bottom edge.
        val scroll = ScrollView(this).apply { setBackgroundColor(Color.rgb(3, 12, 29)); setFillViewport(true); clipToPadding = false; setPadding(0, dp(28), 0, dp(120)) }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(48), dp(18), dp(24)) }
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(TextView(this).apply { text = "History"; setTextColor(Color.WHITE); textSize = 32f; typeface = Typeface.DEFAULT_BOLD })
        root.addView(TextView(this).apply { text = "Every processed transcript and AI summary appears here."; setTextColor(Color.rgb(169, 183, 207)); textSize = 16f; setPadding(0, dp(6), 0, dp(18)) })
        root.addView(button("Scan & process audio").apply { setOnClickListener { startActivity(Intent(this@HistoryActivity, AudioScanPermissionV2Activity::class.java)) } })
        empty = TextView(this).apply { text = "No processed audio yet. Open Inbox, select one or more files, and tap Confirm processing."; setTextColor(Color.rgb(169, 183, 207)); textSize = 17f; gravity = Gravity.CENTER; setPadding(dp(18), dp(40), dp(18), dp(40)) }
        root.addView(empty, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        setContentView(scroll)
    }

    private fun render(items: List<Transcript>) {
        // All old cards are removed first so that repeated emissions do not stack duplicate rows.
        list.removeAllViews(); empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        items.forEach { list.addView(row(it)) }
    }

    private fun row(t: Transcript) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(14)); background = round(Color.rgb(12, 30, 54), dp(22), Color.rgb(35, 76, 126))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, dp(12)) }
        addView(TextView(this@HistoryActivity).apply { text = t.sourceName; setTextColor(Color.WHITE); textSize = 19f; typeface = Typeface.DEFAULT_BOLD })
        addView(TextView(this@HistoryActivity).apply { text = "${DateUtils.getRelativeTimeSpanString(t.createdAt)} • ${format(t.durationSeconds)} • ${t.creditsCharged} cr"; setTextColor(Color.rgb(169, 183, 207)); textSize = 14f; setPadding(0, dp(4), 0, dp(8)) })
        // A non-blank summary is preferred over the raw transcript; the preview keeps the first
        // 180 characters, with line breaks flattened to spaces.
        addView(TextView(this@HistoryActivity).apply { text = (t.summaryText?.takeIf { it.isNotBlank() } ?: t.transcriptText).take(180).replace("\n", " "); setTextColor(Color.rgb(221, 231, 245)); textSize = 15.5f })
        addView(LinearLayout(this@HistoryActivity).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(12), 0, 0)
            // The receiving screen reads the record id from the "local_id" extra; the summary
            // button uses the same key.
            addView(button("Transcript").apply { setOnClickListener { startActivity(Intent(this@HistoryActivity, TranscriptPlayerV2Activity::class.java).putExtra("local_id", t.id)) } }, LinearLayout.LayoutParams(0, dp(50), 1f))
            // A fixed 10dp spacer sits between two weight-1 buttons, so the buttons split the
            // remaining width equally.
            addView(View(this@HistoryActivity), LinearLayout.LayoutParams(dp(10), 1))
            addView(button("AI Summary").apply { setOnClickListener { startActivity(Intent(this@HistoryActivity, AiSummaryV2Activity::class.java).putExtra("local_id", t.id)) } }, LinearLayout.LayoutParams(0, dp(50), 1f))
        })
    }
    private fun button(text: String) = TextView(this).apply { this.text = text; gravity = Gravity.CENTER; setTextColor(Color.WHITE); textSize = 16f; typeface = Typeface.DEFAULT_BOLD; background = round(Color.rgb(22, 132, 255), dp(18), Color.rgb(65, 165, 255)) }
    /**
     * The result is truncated toward zero; at density 2.75, dp(18) gives 49.5, which becomes 49
     * pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Under a minute only seconds are shown: 45 gives "45s", while 125 gives "2m 5s".
     */
    private fun format(sec: Int): String { val m = sec / 60; val s = sec % 60; return if (sec >= 60) "${m}m ${s}s" else "${sec}s" }
    private fun round(fill: Int, radius: Int, stroke: Int) = GradientDrawable().apply { setColor(fill); cornerRadius = radius.toFloat(); setStroke(dp(1), stroke) }
}
