/*
 * Turns the current AI summary from SummaryRenderer into plain text for sharing or copying, or
 * into a multi-page PDF that is shared through a FileProvider content URI. Each public entry point
 * first reads SummaryRenderer.currentSummary(), and if the summary part is null it shows a toast
 * and returns. share and copy both use buildSummaryText. exportPdf uses buildPdf, writes the
 * result to a timestamped file under cacheDir/shared_cache, and passes it to a chooser. Both
 * builders emit the same sections in the same order, with the same empty-case messages, so a
 * change to one usually needs the same change in the other.
 */
package app.telnetia.ui.insights

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state of its own; every call reads the summary again from SummaryRenderer, so nothing
 * is cached between exports.
 */
object SummaryExporter {

    fun share(activity: Activity) {
        val (title, summary) = SummaryRenderer.currentSummary()
        // Only the summary half of the pair is checked; the title is used exactly as returned.
        if (summary == null) {
            Toast.makeText(activity, "Summary still loading — try again in a moment.", Toast.LENGTH_SHORT).show()
            return
        }
        // The subject carries the title, and the full formatted text goes in EXTRA_TEXT, so
        // receivers that ignore the subject still get the title inside the body.
        val body = buildSummaryText(title, summary)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Telnetia · $title")
            putExtra(Intent.EXTRA_TEXT, body)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(intent, "Share AI Summary"))
    }

    /**
     * Puts the same text that share sends on the primary clip, replacing whatever the clipboard
     * held before.
     */
    fun copy(activity: Activity) {
        val (title, summary) = SummaryRenderer.currentSummary()
        if (summary == null) {
            Toast.makeText(activity, "Summary still loading — try again in a moment.", Toast.LENGTH_SHORT).show()
            return
        }
        val body = buildSummaryText(title, summary)
        val cm = activity.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Telnetia AI Summary", body))
        Toast.makeText(activity, "Summary copied to clipboard", Toast.LENGTH_SHORT).show()
    }

    fun exportPdf(activity: Activity) {
        val (title, summary) = SummaryRenderer.currentSummary()
        if (summary == null) {
            Toast.makeText(activity, "Summary still loading — try again in a moment.", Toast.LENGTH_SHORT).show()
            return
        }
        // Any Throwable from building, writing, URI lookup or starting the chooser is caught
        // below. It is logged and shown as a long toast, so a failed export never propagates to
        // the activity.
        try {
            val doc = buildPdf(title, summary)
            // The mkdirs result is ignored; an existing directory is fine. The file must sit under
            // a path the FileProvider is configured for, or getUriForFile throws.
            val dir = File(activity.cacheDir, "shared_cache").apply { mkdirs() }
            // The millisecond timestamp gives each export its own file name. Nothing here deletes
            // older files, so they stay in the cache directory.
            val out = File(dir, "telnetia_summary_${System.currentTimeMillis()}.pdf")
            // The finally block closes the PdfDocument even when writing fails, which releases its
            // native page data; close must come after writeTo.
            try {
                out.outputStream().use { doc.writeTo(it) }
            } finally {
                doc.close()
            }

            // This must equal the authority declared for the FileProvider in the manifest; a
            // mismatch makes getUriForFile throw into the catch below.
            val auth = "${activity.packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(activity, auth, out)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Telnetia · $title")
                // Lets the app picked in the chooser read the content URI without any storage
                // permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(intent, "Export AI Summary PDF"))
        } catch (e: Throwable) {
            Log.e("SummaryExporter", "pdf failed", e)
            Toast.makeText(activity, "Couldn't export PDF — try Share instead.", Toast.LENGTH_LONG).show()
        }
    }

    // ── Text builder ────────────────────────────────────────────────────────

    private fun buildSummaryText(title: String, s: DetailedAiSummary): String = buildString {
        // Builds the text line by line with appendLine, using upper-case headings, bullet points,
        // and an indented "   - " prefix for sub-details.
        appendLine("✦ TELNETIA · AI SUMMARY")
        // Uses US locale so the digits stay ASCII; the time is in the device's default time zone,
        // at minute precision.
        appendLine("Generated: ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())}")
        appendLine("Transcript: $title")
        appendLine()
        appendLine("────────────────────────────────")
        appendLine()
        appendLine("CONVERSATION TYPE")
        // Only the first character is upper-cased, so "sales call" becomes "Sales call".
        appendLine("• Type: ${s.conversationType.replaceFirstChar { it.uppercase() }}")
        appendLine("• Type confidence: ${s.typeConfidence}")
        // The business intent section and the sales scorecard further down appear only when
        // isBusiness is true.
        if (s.isBusiness) {
            appendLine()
            appendLine("BUSINESS INTENT")
            if (s.businessSignals.isEmpty()) appendLine("• No specific business signal detected.")
            else s.businessSignals.forEach { appendLine("• $it") }
        }
        appendLine()
        appendLine("ENGAGEMENT SIGNALS")
        appendLine("• Interest: ${s.interestLevel}")
        appendLine("• Confusion: ${s.confusionLevel}")
        appendLine("• Urgency: ${s.urgencyLevel}")
        appendLine()
        appendLine("MOOD / SENTIMENT")
        appendLine("• ${s.mood}")
        appendLine()
        appendLine("KEY DECISIONS")
        // An empty list prints a fallback bullet, so a heading is never left without a line
        // beneath it.
        if (s.decisions.isEmpty()) appendLine("• No clear decision detected.")
        else s.decisions.forEach { d ->
            appendLine("• ${d.decision}")
            // Each sub-line is written only when its field is non-null, so a decision can have
            // zero to three detail lines.
            d.who?.let { appendLine("   - Agreed by: $it") }
            d.deadline?.let { appendLine("   - Deadline: $it") }
            d.pending?.let { appendLine("   - Pending: $it") }
        }
        appendLine()
        appendLine("OBJECTIONS / CONCERNS")
        if (s.objections.isEmpty()) appendLine("• No objection detected.")
        else s.objections.forEach { appendLine("• $it") }
        appendLine()
        appendLine("FOLLOW-UP ACTIONS")
        if (s.followUps.isEmpty()) appendLine("• No follow-up action detected.")
        else s.followUps.forEach { fu ->
            appendLine("• ${fu.action}")
            // Priority is always added, so this detail line is never empty. For example, owner set
            // and due null give "   - Owner: <owner> · Priority: <priority>".
            val bits = mutableListOf<String>()
            fu.owner?.let { bits += "Owner: $it" }
            fu.due?.let { bits += "Due: $it" }
            bits += "Priority: ${fu.priority}"
            appendLine("   - ${bits.joinToString(" · ")}")
        }
        if (s.isBusiness) {
            appendLine()
            appendLine("SALES SCORECARD")
            appendLine("• Interest score: ${s.interestScore} / 100")
            appendLine("• Confusion score: ${s.confusionScore} / 100")
            appendLine("• Follow-up priority: ${s.followUpPriority}")
            appendLine("• Conversion probability: ${s.conversionProbability}")
        }
        appendLine()
        appendLine("ENTITIES DETECTED")
        // Set by any entity line that gets printed; the fallback message appears only when none of
        // the seven checks wrote anything.
        var any = false
        if (s.entities.names.isNotEmpty()) { appendLine("• Names: ${s.entities.names.joinToString(", ")}"); any = true }
        s.entities.company?.let { appendLine("• Company: $it"); any = true }
        s.entities.product?.let { appendLine("• Product/Service: $it"); any = true }
        s.entities.phone?.let { appendLine("• Phone: $it"); any = true }
        s.entities.email?.let { appendLine("• Email: $it"); any = true }
        if (s.entities.money.isNotEmpty()) { appendLine("• Money / Price: ${s.entities.money.joinToString(", ")}"); any = true }
        if (s.entities.dates.isNotEmpty()) { appendLine("• Dates: ${s.entities.dates.joinToString(", ")}"); any = true }
        if (!any) appendLine("• No entities reliably detected.")
        appendLine()
        appendLine("AI CONFIDENCE / RISK")
        appendLine("• AI confidence: ${s.aiConfidence}")
        // Unlike the other lists, an empty missingInfo prints nothing, not even a fallback.
        if (s.missingInfo.isNotEmpty()) {
            appendLine("• Missing info:")
            s.missingInfo.forEach { appendLine("   - $it") }
        }
        // The risk note and the verification reminder are always printed last, whatever the
        // summary holds.
        appendLine("• ${s.riskNote}")
        appendLine("• Verify transcript before sending follow-up.")
    }

    // ── PDF builder ─────────────────────────────────────────────────────────

    private fun buildPdf(title: String, s: DetailedAiSummary): PdfDocument {
        // Draws directly onto Canvas pages. The caller owns the returned document and must call
        // writeTo and then close on it.
        val doc = PdfDocument()
        val pageWidth = 595  // A4 @ 72dpi
        val pageHeight = 842
        val margin = 40f
        // Width available for wrapping: 595 − 2 × 40 = 515 points.
        val contentWidth = pageWidth - margin * 2

        val titlePaint = Paint().apply {
            color = Color.parseColor("#0B1220")
            textSize = 22f
            isFakeBoldText = true
            isAntiAlias = true
        }
        val headingPaint = Paint().apply {
            color = Color.parseColor("#1E3A6F")
            textSize = 14f
            isFakeBoldText = true
            isAntiAlias = true
        }
        val bodyPaint = Paint().apply {
            color = Color.parseColor("#0F172A")
            textSize = 11f
            isAntiAlias = true
        }
        val mutedPaint = Paint().apply {
            color = Color.parseColor("#475569")
            textSize = 10.5f
            isAntiAlias = true
        }

        // These four variables are captured by the local functions below; newPageIfNeeded replaces
        // all of them together when a page fills.
        var pageNo = 1
        var page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo).create())
        var canvas: Canvas = page.canvas
        // y is the text baseline of the next line; it starts at 40 + 10 = 50 on each page.
        var y = margin + 10f

        fun newPageIfNeeded(needed: Float) {
            // The usable bottom is 842 − 60 = 782. For example, with y = 775 and a body line
            // needing 15, 790 > 782, so the page is finished and y resets to 50.
            if (y + needed > pageHeight - 60) {
                doc.finishPage(page)
                pageNo++
                page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNo).create())
                canvas = page.canvas
                y = margin + 10f
            }
        }

        // Greedy word wrap: words are joined with single spaces until the measured width would
        // exceed the available width, then the collected line is drawn.
        fun drawWrapped(text: String, paint: Paint, indent: Float = 0f) {
            val words = text.split(" ")
            var line = StringBuilder()
            for (word in words) {
                val next = if (line.isEmpty()) word else "${line} $word"
                val width = paint.measureText(next)
                // An indent narrows the limit; sub-bullets at indent 16 wrap at 515 − 16 = 499
                // points.
                if (width > contentWidth - indent) {
                    // The page check runs before drawing, so a line that would not fit is drawn at
                    // the top of the new page.
                    newPageIfNeeded(paint.textSize + 4)
                    canvas.drawText(line.toString(), margin + indent, y, paint)
                    // Line advance is the text size plus 4: 15 points for body text and 14.5 for
                    // muted text.
                    y += paint.textSize + 4
                    // The word that overflowed starts the next line instead of being dropped.
                    line = StringBuilder(word)
                } else {
                    if (line.isNotEmpty()) line.append(' ')
                    line.append(word)
                }
            }
            // Flushes the last partial line, which the loop never draws itself.
            if (line.isNotEmpty()) {
                newPageIfNeeded(paint.textSize + 4)
                canvas.drawText(line.toString(), margin + indent, y, paint)
                y += paint.textSize + 4
            }
        }

        fun section(heading: String) {
            // The 8-point gap comes before the page check, so a heading near the bottom moves to
            // the next page together with its spacing.
            y += 8f
            newPageIfNeeded(headingPaint.textSize + 6)
            canvas.drawText(heading, margin, y, headingPaint)
            y += headingPaint.textSize + 4
        }

        fun bullet(text: String, indent: Float = 0f, muted: Boolean = false) {
            // The bullet glyph is part of the wrapped text, so continuation lines start at the
            // indent, not under the text after the glyph.
            drawWrapped("•  $text", if (muted) mutedPaint else bodyPaint, indent)
        }

        // Header
        canvas.drawText("Telnetia · AI Summary", margin, y, titlePaint)
        // The title is drawn with no page check because the first page is always fresh; it
        // advances y by 28.
        y += titlePaint.textSize + 6
        drawWrapped("Generated: ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())}", mutedPaint)
        drawWrapped("Transcript: $title", mutedPaint)

        // The sections mirror buildSummaryText in the same order, with the same conditions and
        // fallbacks.
        section("Conversation type")
        bullet("Type: ${s.conversationType.replaceFirstChar { it.uppercase() }}")
        bullet("Type confidence: ${s.typeConfidence}")
        if (s.isBusiness) {
            section("Business intent")
            if (s.businessSignals.isEmpty()) bullet("No specific business signal detected.", muted = true)
            else s.businessSignals.forEach { bullet(it) }
        }

        section("Engagement signals")
        bullet("Interest: ${s.interestLevel}")
        bullet("Confusion: ${s.confusionLevel}")
        bullet("Urgency: ${s.urgencyLevel}")

        section("Mood / sentiment")
        bullet(s.mood)

        section("Key decisions")
        if (s.decisions.isEmpty()) bullet("No clear decision detected.", muted = true)
        else s.decisions.forEach { d ->
            bullet(d.decision)
            d.who?.let { bullet("Agreed by: $it", indent = 16f, muted = true) }
            d.deadline?.let { bullet("Deadline: $it", indent = 16f, muted = true) }
            d.pending?.let { bullet("Pending: $it", indent = 16f, muted = true) }
        }

        section("Objections / concerns")
        if (s.objections.isEmpty()) bullet("No objection detected.", muted = true)
        else s.objections.forEach { bullet(it) }

        section("Follow-up actions")
        if (s.followUps.isEmpty()) bullet("No follow-up action detected.", muted = true)
        else s.followUps.forEach { fu ->
            bullet(fu.action)
            val bits = mutableListOf<String>()
            fu.owner?.let { bits += "Owner: $it" }
            fu.due?.let { bits += "Due: $it" }
            bits += "Priority: ${fu.priority}"
            bullet(bits.joinToString(" · "), indent = 16f, muted = true)
        }

        if (s.isBusiness) {
            section("Sales scorecard")
            bullet("Interest score: ${s.interestScore} / 100")
            bullet("Confusion score: ${s.confusionScore} / 100")
            bullet("Follow-up priority: ${s.followUpPriority}")
            bullet("Conversion probability: ${s.conversionProbability}")
        }

        section("Entities detected")
        // Same flag logic as the text builder: the fallback bullet is drawn only when no entity
        // line was drawn.
        var any = false
        if (s.entities.names.isNotEmpty()) { bullet("Names: ${s.entities.names.joinToString(", ")}"); any = true }
        s.entities.company?.let { bullet("Company: $it"); any = true }
        s.entities.product?.let { bullet("Product/Service: $it"); any = true }
        s.entities.phone?.let { bullet("Phone: $it"); any = true }
        s.entities.email?.let { bullet("Email: $it"); any = true }
        if (s.entities.money.isNotEmpty()) { bullet("Money / Price: ${s.entities.money.joinToString(", ")}"); any = true }
        if (s.entities.dates.isNotEmpty()) { bullet("Dates: ${s.entities.dates.joinToString(", ")}"); any = true }
        if (!any) bullet("No entities reliably detected.", muted = true)

        section("AI confidence / risk")
        bullet("AI confidence: ${s.aiConfidence}")
        if (s.missingInfo.isNotEmpty()) {
            bullet("Missing info:")
            s.missingInfo.forEach { bullet(it, indent = 16f, muted = true) }
        }
        bullet(s.riskNote, muted = true)
        bullet("Verify transcript before sending follow-up.", muted = true)

        // The last open page must be finished before the document is written; PdfDocument.writeTo
        // throws while a page is still open.
        doc.finishPage(page)
        return doc
    }
}
