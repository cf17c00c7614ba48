/*
 * Shows the stored analysis of one call and lets the user share it as an image. onCreate reads a
 * call id from the launching intent and calls load, which fetches the result off the main thread
 * and hands it to render to fill the layout. The fetched response is kept in result so doShare can
 * later draw a square PNG card with renderShareCard and pass it to the system share sheet. The
 * emoji and color helpers turn free-text labels and percentages into display hints for both the
 * screen and the card.
 */
package app.telnetia.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import app.telnetia.R
import app.telnetia.api.ApiClient
import app.telnetia.api.CallInsights
import app.telnetia.api.CallResultResponse
import app.telnetia.auth.SessionManager
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ux.TelnetiaUxRuntimeFix

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SummariesActivity : FragmentActivity() {

    /**
     * Set only after a successful load; until then doShare returns without doing anything.
     */
    private var result: CallResultResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both setup calls are wrapped in runCatching so that a failure in system-bar styling or
        // push registration does not stop the screen from opening.
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        runCatching { TelnetiaPushRegistrar.registerNow(this) }
        // The layout must be set before any findViewById call below, or those lookups would fail.
        setContentView(R.layout.activity_insights)
        applyContentSystemBarPadding()

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_share).setOnClickListener { doShare() }
        findViewById<View>(R.id.transcript_header).setOnClickListener { toggleTranscript() }

        // A missing extra reads as the default 0, which is treated as "no call" and closes the
        // screen before any request is made.
        val callId = intent.getLongExtra("call_id", 0L)
        if (callId == 0L) { finish(); return }
        load(callId)
    }

    private fun load(callId: Long) {
        lifecycleScope.launch {
            try {
                // The request runs on the IO dispatcher, and the code after it resumes on
                // lifecycleScope's main thread, where views may be touched.
                val resp = withContext(Dispatchers.IO) {
                    ApiClient.api.callResult(SessionManager.bearerHeader(this@SummariesActivity), callId)
                }
                // An HTTP error shows its status code, for example "Could not load insights
                // (404)", and then closes the screen.
                if (!resp.isSuccessful) {
                    Toast.makeText(this@SummariesActivity, "Could not load insights (${resp.code()})", Toast.LENGTH_LONG).show()
                    finish(); return@launch
                }
                // A successful response with an empty body closes the screen without a message.
                val r = resp.body() ?: run { finish(); return@launch }
                // Stored before render, so sharing still has data even if the insights section
                // turns out to be null.
                result = r
                render(r)
            } catch (e: Exception) {
                Toast.makeText(this@SummariesActivity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    private fun render(r: CallResultResponse) {
        // Without insights the views keep their layout defaults; the transcript and duration below
        // are skipped as well.
        val ins = r.insights ?: return

        // Success probability
        findViewById<TextView>(R.id.tv_success_pct).apply {
            text = "${ins.successProbability}%"
            setTextColor(successColor(ins.successProbability))
        }

        // Risk
        findViewById<TextView>(R.id.tv_risk).apply {
            val emoji = riskEmoji(ins.riskLevel)
            text = "$emoji ${ins.riskLevel} risk" + if (ins.riskDescription.isNotBlank()) " · ${ins.riskDescription}" else ""
            setTextColor(riskColor(ins.riskLevel))
        }

        // Emotion & intent
        findViewById<TextView>(R.id.tv_emotion).text = "${emotionEmoji(ins.emotion)} ${ins.emotion}"
        // Confidence is a fraction scaled to a whole percent and truncated, so 0.876 shows as "87%
        // confidence".
        findViewById<TextView>(R.id.tv_emotion_conf).text = "${(ins.emotionConfidence * 100).toInt()}% confidence"
        findViewById<TextView>(R.id.tv_intent).text = "${intentEmoji(ins.intent)} ${ins.intent}"
        findViewById<TextView>(R.id.tv_intent_conf).text = "${(ins.intentConfidence * 100).toInt()}% confidence"

        // Summary
        populateList(R.id.list_summary, ins.summary)

        // Action items
        populateList(R.id.list_actions, ins.actionItems)

        // Hesitation
        if (ins.hesitationMarkers.isNotEmpty()) {
            // The card is only ever made visible here and never hidden again by this code.
            findViewById<View>(R.id.hesitation_card).visibility = View.VISIBLE
            populateList(R.id.list_hesitations, ins.hesitationMarkers)
        }

        // Transcript
        findViewById<TextView>(R.id.tv_transcript).text = r.transcript

        // Duration
        findViewById<TextView>(R.id.tv_meta).text = formatDuration(r.durationS)
    }

    /**
     * Fills a vertical container with one bulleted TextView per string; an empty list leaves the
     * container empty.
     */
    private fun populateList(containerId: Int, items: List<String>) {
        val container = findViewById<LinearLayout>(containerId)
        // Clearing first keeps a repeated render from stacking duplicate rows.
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)
        items.forEach { text ->
            val tv = TextView(this).apply {
                this.text = "• $text"
                setTextColor(getColor(R.color.text_primary))
                textSize = 15f
                // The 8dp gap is converted to pixels, so at density 2.625 it becomes (8 ×
                // 2.625).toInt() = 21px.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = (8 * resources.displayMetrics.density).toInt() }
            }
            container.addView(tv)
        }
    }

    /**
     * The current visibility of the transcript is the only state; the toggle label is rewritten to
     * match it on each tap.
     */
    private fun toggleTranscript() {
        val tv = findViewById<TextView>(R.id.tv_transcript)
        val toggle = findViewById<TextView>(R.id.transcript_toggle)
        if (tv.visibility == View.VISIBLE) {
            tv.visibility = View.GONE
            toggle.text = "Show ▾"
        } else {
            tv.visibility = View.VISIBLE
            toggle.text = "Hide ▴"
        }
    }

    /**
     * Generate a 1080×1080 shareable image card and open the Android share sheet.
     */
    private fun doShare() {
        val r = result ?: return
        val ins = r.insights ?: return

        // The name is keyed by call id, so sharing the same call again overwrites the previous
        // file in the cache.
        val file = File(cacheDir, "telnetia_share_${r.callId}.png")
        try {
            val bitmap = renderShareCard(ins, r.durationS)
            // PNG is lossless, so the quality argument of 90 has no effect on the output.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            }
            // The authority string has to match the FileProvider declared for this package, or
            // getUriForFile throws and the catch below shows "Share failed".
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, "This call had ${ins.successProbability}% success probability. Analyzed by Telnetia → callinsights.example")
                // The flag lets the receiving app read the content URI without access to this
                // app's files.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "Share insight"))
        } catch (e: Exception) {
            Toast.makeText(this, "Share failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Draws on a fixed 1080×1080 canvas, using absolute baseline y positions from top to bottom.
     */
    private fun renderShareCard(ins: CallInsights, durationS: Int): Bitmap {
        val size = 1080
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        val bg = Color.WHITE
        val accentBlue = Color.parseColor("#0071E3")
        val textDark = Color.parseColor("#1D1D1F")
        val textGray = Color.parseColor("#6E6E73")
        val successGreen = Color.parseColor("#30D158")
        val warnYellow = Color.parseColor("#FF9F0A")
        val errorRed = Color.parseColor("#FF3B30")

        canvas.drawColor(bg)

        // Logo text
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accentBlue
            textSize = 44f
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        canvas.drawText("◈ telnetia", 80f, 120f, titlePaint)

        // Success score
        val scoreColor = when {
            // Same 70/40 cut-offs as successColor, so 55% is drawn in the warning color.
            ins.successProbability >= 70 -> successGreen
            ins.successProbability >= 40 -> warnYellow
            else -> errorRed
        }
        val scorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = scoreColor
            textSize = 340f
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        val scoreText = "${ins.successProbability}%"
        val scoreWidth = scorePaint.measureText(scoreText)
        // Centered horizontally: text that measures 400px wide starts at (1080 − 400) / 2 = 340.
        canvas.drawText(scoreText, (size - scoreWidth) / 2f, 480f, scorePaint)

        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textGray
            textSize = 44f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        val label = "Success Probability"
        canvas.drawText(label, (size - labelPaint.measureText(label)) / 2f, 550f, labelPaint)

        // Chips
        val chipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textDark; textSize = 40f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        val chipText = "${emotionEmoji(ins.emotion)} ${ins.emotion}   ${intentEmoji(ins.intent)} ${ins.intent}   ${riskEmoji(ins.riskLevel)} ${ins.riskLevel}"
        // The chip line is never wrapped, so very long labels can run past both edges of the card.
        canvas.drawText(chipText, (size - chipPaint.measureText(chipText)) / 2f, 660f, chipPaint)

        // Summary bullets
        val bulletPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textDark; textSize = 36f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        val bulletStartY = 780f
        // At most three summary lines fit; their baselines fall at 780, 840 and 900.
        ins.summary.take(3).forEachIndexed { i, bullet ->
            val y = bulletStartY + i * 60f
            // A bullet longer than 70 characters keeps its first 70 and gets an ellipsis.
            val truncated = if (bullet.length > 70) bullet.take(70) + "…" else bullet
            canvas.drawText("• $truncated", 80f, y, bulletPaint)
        }

        // Footer
        val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textGray; textSize = 32f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        canvas.drawText("callinsights.example", 80f, 1020f, footerPaint)

        return bmp
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun emotionEmoji(e: String?) = when (e?.trim()?.lowercase()) {
        "positive" -> "😊"
        "negative" -> "😞"
        "neutral" -> "😐"
        "mixed" -> "🤔"
        else -> "💬"
    }

    /**
     * Input is trimmed and lowercased, so " Interested " still matches; null or unknown values get
     * the generic icon.
     */
    private fun intentEmoji(i: String?) = when (i?.trim()?.lowercase()) {
        "interested" -> "🎯"
        "hesitant" -> "🤔"
        "rejecting" -> "❌"
        "undecided" -> "❓"
        else -> "💬"
    }

    /**
     * Shared by the on-screen risk line and the share card, so both show the same icon for a
     * level.
     */
    private fun riskEmoji(r: String?) = when (r?.trim()?.lowercase()) {
        "low" -> "🟢"
        "medium" -> "🟡"
        "high" -> "🔴"
        else -> "⚪"
    }

    /**
     * 70 and above is success, 40 to 69 is warning, and anything lower, including negatives, is
     * error.
     */
    private fun successColor(pct: Int): Int = when {
        pct >= 70 -> getColor(R.color.status_success)
        pct >= 40 -> getColor(R.color.status_warning)
        else -> getColor(R.color.status_error)
    }

    /**
     * An unknown or null level falls back to the secondary text color instead of a status color.
     */
    private fun riskColor(level: String?): Int = when (level?.trim()?.lowercase()) {
        "low" -> getColor(R.color.status_success)
        "medium" -> getColor(R.color.status_warning)
        "high" -> getColor(R.color.status_error)
        else -> getColor(R.color.text_secondary)
    }

    /**
     * Zero or negative yields an empty string, 45 gives "45s", and 125 gives "2:05".
     */
    private fun formatDuration(seconds: Int): String = when {
        seconds <= 0 -> ""
        seconds < 60 -> "${seconds}s"
        else -> "%d:%02d".format(seconds / 60, seconds % 60)
    }
}
