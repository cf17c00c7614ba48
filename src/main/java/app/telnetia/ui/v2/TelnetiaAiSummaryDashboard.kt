package app.telnetia.ui.v2

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.telnetia.R
import app.telnetia.ai.HonestCallAnalysis
import app.telnetia.api.ApiClient
import app.telnetia.api.TranscriptDetailResponse
import app.telnetia.auth.SessionManager
import app.telnetia.data.Transcript
import app.telnetia.ui.insights.SummaryRenderer
import kotlinx.coroutines.launch
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The AI Summary screen, built in code into AiSummaryV2Activity's `v2_root`. Each stored
 * transcript (Room) becomes a [RecordUi] with a [SummaryStatus]; the call the screen was opened
 * for is shown in full (summary, key points, decisions, next steps, insights, its own words), the
 * others as cards below. The backend is asked once per screen for the wallet balance and for
 * transcripts whose text or summary is not stored yet. Generating a summary processes the
 * recording again, so it always goes through a confirmation that shows the cost, and then hands the
 * recording to the processing queue; the server charges, this screen never changes credits.
 */
object TelnetiaAiSummaryDashboard {

    /**
     * One call as the dashboard shows it. [localId] is the Room id (0 when the call is only known
     * from the server), [audioId] the linked V2AudioRepository item, [audioSource] the recording
     * on this device (null when it is not here, so it cannot be processed again).
     */
    class RecordUi(
        val localId: Long,
        val serverId: Long?,
        val audioId: String?,
        val audioSource: String?,
        val title: String,
        val dateMs: Long,
        val durationSeconds: Int,
        val language: String,
        val transcript: String,
        val summary: String,
        val keyPoints: List<String>,
        val decisions: List<String>,
        val nextSteps: List<String>,
        val cost: Int,
        val lastError: String?,
        val summaryStatus: SummaryStatus,
    )

    enum class SummaryStatus { GENERATED, NOT_GENERATED, LOW_CONFIDENCE, FAILED_RETRY, TRANSCRIPT_NOT_READY, INSUFFICIENT_CREDITS }

    private const val LABEL = "Telnetia AI Summary"

    /**
     * The screen the backend state below belongs to. A new screen starts a new session, so a
     * reopened summary asks the server again instead of trusting an earlier answer.
     */
    private var session: WeakReference<Activity>? = null
    private var lastTranscripts: List<Transcript> = emptyList()
    private val remote = mutableMapOf<Long, TranscriptDetailResponse>()
    private val asked = mutableSetOf<Long>()

    /** Null until the server has told this session the balance, so no guess marks credits short. */
    private var syncedBalance: Int? = null

    fun render(activity: Activity, transcripts: List<Transcript>) {
        if (session?.get() !== activity) {
            session = WeakReference(activity)
            remote.clear()
            asked.clear()
            syncedBalance = null
            syncBalance(activity)
        }
        lastTranscripts = transcripts
        val requested = Requested.from(activity.intent)
        val records = buildRecords(transcripts, requested).sortedWith(RecordUiDateDescending())
        fetchMissing(activity, transcripts, requested)

        val column = V2FeatureUi.column(activity, topPadDp = 18)
        column.addView(V2FeatureUi.headerRow(activity, "AI Summary") { activity.finish() })
        val ready = records.count { it.summary.isNotBlank() }
        val wallet = syncedBalance?.let { " · Wallet: $it cr" }.orEmpty()
        column.addView(V2FeatureUi.subtitle(activity, "${records.size} calls · $ready summaries ready$wallet"))

        val focused = focusOf(records, requested)
        when {
            focused != null -> addFocused(activity, column, focused)
            !requested.isEmpty -> column.addView(V2FeatureUi.card(activity).apply {
                addView(V2FeatureUi.cardTitle(activity, "Summary not ready"))
                addView(V2FeatureUi.cardBody(activity, "The transcript of this call is not ready yet, so there is no AI summary to show. It appears here once processing has finished."))
            })
            records.isEmpty() -> column.addView(V2FeatureUi.card(activity).apply {
                addView(V2FeatureUi.cardTitle(activity, "No transcripts yet"))
                addView(V2FeatureUi.cardBody(activity, "Process a recording and its AI summary appears here."))
            })
        }

        val eligible = records.filter { it.audioSource != null && it.summaryStatus in RETRYABLE }
        if (eligible.isNotEmpty()) {
            val cost = eligible.sumOf { it.cost }
            val what = if (eligible.size == 1) "1 AI summary" else "${eligible.size} AI summaries"
            column.addView(V2FeatureUi.primaryButton(activity, "✦ Generate $what · $cost cr", ShowBulkConfirmAction(activity, eligible, cost)))
        }

        val others = records.filter { it !== focused }
        if (others.isNotEmpty()) {
            column.addView(V2FeatureUi.sectionLabel(activity, if (focused != null) "Other calls" else "All calls"))
            others.forEach { rec -> column.addView(recordCard(activity, rec)) }
        }

        val scroll = activity.findViewById<ScrollView>(R.id.v2_root)
        if (scroll != null) {
            scroll.setBackgroundResource(R.drawable.v2_screen_bg)
            scroll.removeAllViews()
            scroll.addView(column)
        } else {
            activity.setContentView(V2FeatureUi.screen(activity).apply { addView(column) })
        }
    }

    fun copy(context: Context, label: String, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    fun share(context: Context, title: String, text: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        val chooser = Intent.createChooser(send, title)
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /** The whole record as plain text, for copy and share. */
    fun exportText(rec: RecordUi): String = buildString {
        appendLine("✦ $LABEL")
        appendLine("Call: ${rec.title}")
        appendLine(metaLine(rec))
        appendLine("Status: ${statusLabel(rec)}")
        if (rec.summary.isNotBlank()) {
            appendLine()
            appendLine("SUMMARY")
            appendLine(rec.summary.trim())
        }
        section("KEY POINTS", rec.keyPoints)
        section("DECISIONS", rec.decisions)
        section("NEXT STEPS", rec.nextSteps)
        if (rec.transcript.isNotBlank()) {
            appendLine()
            appendLine("TRANSCRIPT")
            appendLine(rec.transcript.trim())
        }
    }.trimEnd()

    fun showSingleConfirm(context: Context, rec: RecordUi) {
        if (rec.audioSource == null) {
            Toast.makeText(context, "The recording of this call is not on this device, so it cannot be processed again.", Toast.LENGTH_LONG).show()
            return
        }
        val again = rec.summary.isNotBlank()
        confirm(
            context,
            title = if (again) "Generate the AI summary again?" else "Generate AI summary?",
            body = "${rec.title}\n\nThe recording is transcribed again with an AI summary.",
            records = listOf(rec),
            cost = rec.cost,
            source = "ai_summary_single",
        )
    }

    fun showBulkConfirm(activity: Activity, records: List<RecordUi>, cost: Int) {
        confirm(
            activity,
            title = "Generate ${records.size} AI summaries?",
            body = records.joinToString("\n") { "• ${it.title} · ${it.cost} cr" },
            records = records,
            cost = cost,
            source = "ai_summary_bulk",
        )
    }

    /** Opens the AI summary screen on this one call. */
    fun detailIntent(context: Context, rec: RecordUi): Intent = Intent(context, AiSummaryV2Activity::class.java).apply {
        if (rec.localId > 0L) putExtra("local_id", rec.localId)
        rec.serverId?.let { putExtra("server_transcript_id", it) }
        rec.audioId?.let { putExtra("audio_id", it) }
        putExtra("source", "ai_summary_dashboard")
    }

    /**
     * A call whose transcript is not stored may be ready on the server, so its transcript screen
     * is opened (found by name: those screens come into the build separately); a call known only
     * on this device is offered for processing instead.
     */
    fun openTranscriptOrQueue(activity: Activity, rec: RecordUi) {
        if (rec.serverId != null || rec.transcript.isNotBlank()) {
            val cls = TRANSCRIPT_SCREENS.firstNotNullOfOrNull { name -> runCatching { Class.forName(name) }.getOrNull() }
            if (cls != null) {
                val intent = Intent(activity, cls).apply {
                    if (rec.localId > 0L) putExtra("local_id", rec.localId)
                    rec.serverId?.let {
                        putExtra("transcript_id", it)
                        putExtra("call_id", it)
                    }
                    rec.audioId?.let { putExtra("audio_id", it) }
                    putExtra("contact_name", rec.title)
                }
                if (runCatching { activity.startActivity(intent) }.isSuccess) return
            }
        }
        if (rec.audioSource != null) showSingleConfirm(activity, rec)
        else Toast.makeText(activity, "The transcript of this call is not ready yet.", Toast.LENGTH_SHORT).show()
    }

    /** One clean line of AI text: no list marker, no markdown emphasis, single spaces. */
    fun sanitize(text: String): String = text
        .replace("**", "")
        .replace("__", "")
        .trim()
        .replace(Regex("^(?:[•*·–-]|\\d{1,2}[.)])\\s*"), "")
        .replace(Regex("\\s+"), " ")
        .trim()

    private val RETRYABLE = setOf(SummaryStatus.NOT_GENERATED, SummaryStatus.LOW_CONFIDENCE, SummaryStatus.FAILED_RETRY)

    private val TRANSCRIPT_SCREENS = listOf(
        "app.telnetia.ui.v2.TranscriptPlayerV2Activity",
        "app.telnetia.ui.CallTranscriptV2Activity",
    )

    /** The ids the screen was opened with; extras may arrive as Long or Int. */
    private class Requested(val localId: Long?, val serverIds: List<Long>, val audioId: String?) {
        val isEmpty: Boolean get() = localId == null && serverIds.isEmpty() && audioId == null

        companion object {
            fun from(intent: Intent?): Requested {
                fun id(key: String): Long? = intent?.let {
                    it.getLongExtra(key, -1L).takeIf { v -> v > 0L } ?: it.getIntExtra(key, -1).takeIf { v -> v > 0 }?.toLong()
                }
                val localId = id("local_id")
                // Some screens repeat the local id as transcript_id and call_id; that is not a server id.
                return Requested(
                    localId = localId,
                    serverIds = listOfNotNull(id("server_transcript_id"), id("transcript_id"), id("call_id")).distinct().filter { it != localId },
                    audioId = intent?.getStringExtra("audio_id")?.takeIf { it.isNotBlank() },
                )
            }
        }
    }

    private fun buildRecords(transcripts: List<Transcript>, requested: Requested): List<RecordUi> {
        val items = V2AudioRepository.audioItems.toList()
        val out = transcripts.map { t ->
            val item = items.firstOrNull { it.transcriptId == t.id || (t.serverId != null && it.serverTranscriptId == t.serverId) }
            val fresh = t.serverId?.let { remote[it] }
            record(
                localId = t.id,
                serverId = t.serverId,
                item = item,
                audioSource = t.sourcePath.takeIf { onDevice(it) },
                title = t.sourceName,
                dateMs = t.createdAt,
                durationSeconds = t.durationSeconds,
                language = t.language,
                transcript = t.transcriptText.ifBlank { fresh?.transcriptText.orEmpty() },
                summary = t.summaryText.orEmpty().ifBlank { fresh?.summaryText.orEmpty() },
                charged = t.creditsCharged,
            )
        }.toMutableList()
        // Calls the screen was opened for that are on the server but not stored here.
        remote.values.filter { d -> out.none { it.serverId == d.id || it.localId == d.id } }.forEach { d ->
            out += record(
                localId = 0L,
                serverId = d.id,
                item = null,
                audioSource = null,
                title = d.name,
                dateMs = if (d.createdAt in 1 until 1_000_000_000_000L) d.createdAt * 1000L else d.createdAt,
                durationSeconds = d.durationSeconds,
                language = d.language,
                transcript = d.transcriptText,
                summary = d.summaryText.orEmpty(),
                charged = d.creditsCharged,
            )
        }
        // The audio item the screen was opened for, while it has no transcript yet.
        requested.audioId?.let { id -> items.firstOrNull { it.id == id } }
            ?.takeIf { item -> out.none { it.audioId == item.id } }
            ?.let { item ->
                out += record(
                    localId = item.transcriptId ?: 0L,
                    serverId = item.serverTranscriptId,
                    item = item,
                    audioSource = (item.contentUri ?: item.path).takeIf { onDevice(it) },
                    title = item.name,
                    dateMs = item.processedAt,
                    durationSeconds = item.durationSeconds,
                    language = "unknown",
                    transcript = item.transcriptText,
                    summary = item.summaryText,
                    charged = 0,
                )
            }
        return out
    }

    private fun record(
        localId: Long,
        serverId: Long?,
        item: V2AudioItem?,
        audioSource: String?,
        title: String,
        dateMs: Long,
        durationSeconds: Int,
        language: String,
        transcript: String,
        summary: String,
        charged: Int,
    ): RecordUi {
        // The linked item's credits are what the processing queue will show for it; a call with
        // no item is estimated as a transcription with the summary add-on.
        val cost = item?.credits?.takeIf { it > 0 } ?: V2CreditEstimator.summaryEnabledCredits(durationSeconds)
        val analysis = HonestCallAnalysis.analyze(transcript, summary, title, V2AudioRepository.formatDuration(durationSeconds), charged)
        val balance = syncedBalance
        val status = when {
            summary.isNotBlank() && (item?.status == V2AudioStatus.LOW_CONFIDENCE_DONE || analysis.confidenceBadge.contains("Low")) -> SummaryStatus.LOW_CONFIDENCE
            summary.isNotBlank() -> SummaryStatus.GENERATED
            item?.status == V2AudioStatus.FAILED -> SummaryStatus.FAILED_RETRY
            transcript.isBlank() -> SummaryStatus.TRANSCRIPT_NOT_READY
            balance != null && balance < cost -> SummaryStatus.INSUFFICIENT_CREDITS
            else -> SummaryStatus.NOT_GENERATED
        }
        fun lines(stored: String?, derived: String): List<String> =
            (stored?.takeIf { it.isNotBlank() } ?: derived).lines().map { sanitize(it) }.filter { it.isNotBlank() }
        val hasText = transcript.isNotBlank()
        return RecordUi(
            localId = localId,
            serverId = serverId,
            audioId = item?.id,
            audioSource = audioSource,
            title = title,
            dateMs = dateMs,
            durationSeconds = durationSeconds,
            language = language,
            transcript = transcript,
            summary = summary,
            keyPoints = if (hasText) lines(item?.keyPointsText, analysis.keyPoints) else emptyList(),
            decisions = if (hasText) lines(item?.decisionsText, analysis.decisions) else emptyList(),
            nextSteps = if (hasText) lines(item?.nextStepsText, analysis.nextSteps) else emptyList(),
            cost = cost,
            lastError = item?.lastError,
            summaryStatus = status,
        )
    }

    /** A content URI counts as present; a file path only when the file is still there. */
    private fun onDevice(source: String?): Boolean =
        !source.isNullOrBlank() && (source.startsWith("content://") || runCatching { File(source).isFile }.getOrDefault(false))

    /** The call the screen was opened for; with no ids given, the newest call. */
    private fun focusOf(records: List<RecordUi>, requested: Requested): RecordUi? {
        if (requested.isEmpty) return records.firstOrNull()
        requested.localId?.let { id -> records.firstOrNull { it.localId == id }?.let { return it } }
        for (id in requested.serverIds) {
            records.firstOrNull { it.serverId == id }?.let { return it }
            records.firstOrNull { it.localId == id }?.let { return it }
        }
        requested.audioId?.let { id ->
            val item = V2AudioRepository.audioItems.firstOrNull { it.id == id }
            return records.firstOrNull { it.audioId == id || (item?.transcriptId != null && it.localId == item.transcriptId) }
        }
        return null
    }

    private fun addFocused(activity: Activity, column: LinearLayout, rec: RecordUi) {
        val generated = rec.summary.isNotBlank()
        val card = V2FeatureUi.card(activity)
        card.addView(V2FeatureUi.cardTitle(activity, rec.title))
        card.addView(V2FeatureUi.cardBody(activity, metaLine(rec)))
        card.addView(V2FeatureUi.chip(activity, statusLabel(rec), rec.summaryStatus == SummaryStatus.GENERATED))
        if (generated) {
            card.addView(V2FeatureUi.sectionLabel(activity, "Summary", 14))
            card.addView(V2FeatureUi.cardBody(activity, rec.summary.trim()))
            if (rec.summaryStatus == SummaryStatus.LOW_CONFIDENCE) card.addView(V2FeatureUi.cardBody(activity, explanation(rec)))
            bullets(activity, card, "Key points", rec.keyPoints)
            bullets(activity, card, "Decisions", rec.decisions)
            bullets(activity, card, "Next steps", rec.nextSteps)
            runCatching { SummaryRenderer.render(card, rec.title, rec.transcript, rec.summary, rec.durationSeconds, rec.language) }
        } else {
            card.addView(V2FeatureUi.cardBody(activity, explanation(rec), 10))
        }
        if (rec.transcript.isNotBlank()) {
            card.addView(V2FeatureUi.sectionLabel(activity, "Transcript", 14))
            card.addView(V2FeatureUi.cardBody(activity, rec.transcript.trim().let { if (it.length > 1200) it.take(1199).trimEnd() + "…" else it }))
        }
        column.addView(card)

        val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        if (generated || rec.transcript.isNotBlank()) {
            // With a summary the whole record is copied or shared; otherwise only the transcript.
            actions.addView(V2FeatureUi.chip(activity, "Copy", false, CopySummaryAction(activity, generated, rec)))
            actions.addView(V2FeatureUi.chip(activity, "Share", false, ShareSummaryAction(activity, generated, rec)))
        }
        // With a summary this asks to generate it again; without one it closes the screen.
        if (generated && rec.audioSource != null) actions.addView(V2FeatureUi.chip(activity, "Regenerate", false, CloseOrConfirmAction(generated, activity, rec)))
        if (!generated) actions.addView(V2FeatureUi.chip(activity, "Close", false, CloseOrConfirmAction(generated, activity, rec)))
        column.addView(actions)

        when (rec.summaryStatus) {
            SummaryStatus.NOT_GENERATED, SummaryStatus.FAILED_RETRY ->
                column.addView(V2FeatureUi.primaryButton(activity, "✦ Generate AI summary · ${rec.cost} cr", ShowSingleConfirmAction(activity, rec)))
            SummaryStatus.TRANSCRIPT_NOT_READY -> if (rec.serverId != null || rec.audioSource != null) {
                column.addView(V2FeatureUi.primaryButton(activity, if (rec.serverId != null) "Open transcript" else "Process this recording") { openTranscriptOrQueue(activity, rec) })
            }
            SummaryStatus.INSUFFICIENT_CREDITS ->
                column.addView(V2FeatureUi.primaryButton(activity, "Add credits") { openPaywall(activity, "ai_summary_single") })
            else -> Unit
        }
    }

    /** A compact card; tapping it routes by status through [RecordCardAction]. */
    private fun recordCard(activity: Activity, rec: RecordUi): View = V2FeatureUi.card(activity, 10).apply {
        addView(V2FeatureUi.cardTitle(activity, rec.title))
        addView(V2FeatureUi.cardBody(activity, "${metaLine(rec)}\n${statusLabel(rec)}"))
        val preview = rec.summary.ifBlank { explanation(rec) }.trim()
        addView(V2FeatureUi.cardBody(activity, if (preview.length > 160) preview.take(159).trimEnd() + "…" else preview))
        isClickable = true
        val action = RecordCardAction(rec, activity)
        setOnClickListener { action() }
    }

    private fun bullets(activity: Activity, parent: LinearLayout, title: String, items: List<String>) {
        if (items.isEmpty()) return
        parent.addView(V2FeatureUi.sectionLabel(activity, title, 14))
        parent.addView(V2FeatureUi.cardBody(activity, items.joinToString("\n", transform = BulletFormatter)))
    }

    private fun StringBuilder.section(title: String, items: List<String>) {
        if (items.isEmpty()) return
        appendLine()
        appendLine(title)
        items.forEach { appendLine(BulletFormatter(it)) }
    }

    private fun metaLine(rec: RecordUi): String {
        val date = if (rec.dateMs > 0L) SimpleDateFormat("d MMM yyyy, HH:mm", Locale.US).format(Date(rec.dateMs)) else "Date unknown"
        val language = rec.language.takeIf { it.isNotBlank() && it != "unknown" }?.let { " · $it" }.orEmpty()
        return "$date · ${V2AudioRepository.formatDuration(rec.durationSeconds)}$language"
    }

    private fun statusLabel(rec: RecordUi): String = when (rec.summaryStatus) {
        SummaryStatus.GENERATED -> "Summary ready"
        SummaryStatus.NOT_GENERATED -> "Summary not generated · ${rec.cost} cr"
        SummaryStatus.LOW_CONFIDENCE -> "Low confidence — review"
        SummaryStatus.FAILED_RETRY -> "Failed — retry"
        SummaryStatus.TRANSCRIPT_NOT_READY -> "Transcript not ready"
        SummaryStatus.INSUFFICIENT_CREDITS -> "Needs ${rec.cost} credits"
    }

    private fun explanation(rec: RecordUi): String = when (rec.summaryStatus) {
        SummaryStatus.GENERATED -> rec.summary
        SummaryStatus.LOW_CONFIDENCE -> "This summary comes from a short or unclear transcript. Review it against the transcript, or generate it again."
        SummaryStatus.NOT_GENERATED -> "No AI summary for this call yet. Generating one processes the recording again: ${rec.cost} credits, ${V2CreditEstimator.summaryEnabledMath()}."
        SummaryStatus.FAILED_RETRY -> "The last attempt failed${rec.lastError?.let { ": $it" }.orEmpty()}. Try again to generate the summary."
        SummaryStatus.TRANSCRIPT_NOT_READY -> "The transcript of this call is not ready yet, so there is no AI summary to show."
        SummaryStatus.INSUFFICIENT_CREDITS -> "This summary needs ${rec.cost} credits and your wallet has ${syncedBalance ?: 0}. Add credits to generate it."
    }

    /**
     * Shows the cost and, when the server's balance is known, the wallet. Short of credits, the
     * only way on is the paywall; otherwise confirming hands the recordings to processing.
     */
    private fun confirm(context: Context, title: String, body: String, records: List<RecordUi>, cost: Int, source: String) {
        val balance = syncedBalance
        val short = balance != null && balance < cost
        val wallet = if (balance != null) "Wallet: $balance credits${if (short) " — not enough" else ", ${balance - cost} after this"}." else "Your wallet is checked by the server when processing starts."
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage("$body\n\nCost: $cost credits (${V2CreditEstimator.summaryEnabledMath()}).\n$wallet")
            .setNegativeButton("Cancel", null)
            .setPositiveButton(if (short) "Add credits" else "Confirm · $cost cr") { dialog, _ ->
                dialog.dismiss()
                if (short) openPaywall(context, source) else handOff(context, records)
            }
            .show()
    }

    /**
     * Selects each record's audio item (a history entry gets one, as AiSummaryV2Activity makes
     * them), marks it for processing again and opens the processing queue.
     */
    private fun handOff(context: Context, records: List<RecordUi>) {
        V2AudioRepository.clearSelection()
        records.forEach { rec ->
            val source = rec.audioSource ?: return@forEach
            val item = rec.audioId?.let { id -> V2AudioRepository.audioItems.firstOrNull { it.id == id } }
                ?: V2AudioRepository.audioItems.firstOrNull { rec.localId > 0L && it.transcriptId == rec.localId }
                ?: V2AudioRepository.audioItems.firstOrNull { it.id == "history:${rec.localId}" }
                ?: V2AudioItem(
                    id = "history:${rec.localId}",
                    name = rec.title,
                    path = source,
                    timeLabel = "History",
                    durationLabel = V2AudioRepository.formatDuration(rec.durationSeconds),
                    durationSeconds = rec.durationSeconds,
                    sizeLabel = "—",
                    credits = rec.cost,
                    contentUri = source.takeIf { it.startsWith("content://") },
                ).also { V2AudioRepository.audioItems += it }
            // A finished item is skipped by the queue, so asking for a new summary reopens it.
            if (item.status != V2AudioStatus.QUEUED && item.status != V2AudioStatus.IN_PROGRESS) item.status = V2AudioStatus.NOT_PROCESSED
            V2AudioRepository.select(item.id, true)
        }
        if (V2AudioRepository.selectedIds.isEmpty()) {
            Toast.makeText(context, "The recordings of these calls are not on this device.", Toast.LENGTH_LONG).show()
            return
        }
        V2AudioRepository.prepareProcessing()
        // As the inbox's confirm sheet opens it: with from_process the queue queues the selection.
        context.startActivity(Intent(context, ProcessingQueueV2Activity::class.java).putExtra("from_process", true).apply {
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    private fun openPaywall(context: Context, source: String) {
        context.startActivity(Intent(context, PaywallV2Activity::class.java).putExtra("source", source).apply {
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    /** The balance of the signed-in user, from the server; signed out or offline it stays unknown. */
    private fun syncBalance(activity: Activity) {
        val owner = activity as? LifecycleOwner ?: return
        owner.lifecycleScope.launch {
            val me = runCatching { ApiClient.api.me(SessionManager.bearerHeader(activity)) }.getOrNull()
            val body = me?.body()
            if (me?.isSuccessful == true && body != null && body.ok) {
                V2AudioRepository.setWalletBalanceFromBackend(body.balance)
                syncedBalance = V2AudioRepository.walletBalance
                rerender(activity)
            }
        }
    }

    /**
     * Asks the server once per session for each call the screen was opened for that is not stored,
     * and for stored calls whose transcript or summary is still empty.
     */
    private fun fetchMissing(activity: Activity, transcripts: List<Transcript>, requested: Requested) {
        val owner = activity as? LifecycleOwner ?: return
        val wanted = requested.serverIds.filter { id -> transcripts.none { it.serverId == id || it.id == id } } +
            transcripts.filter { it.serverId != null && (it.transcriptText.isBlank() || it.summaryText.isNullOrBlank()) }.mapNotNull { it.serverId }
        val todo = wanted.distinct().filter { asked.add(it) }
        if (todo.isEmpty()) return
        owner.lifecycleScope.launch {
            var changed = false
            for (id in todo) {
                val resp = runCatching { ApiClient.api.getTranscriptDetail(SessionManager.bearerHeader(activity), id) }.getOrNull()
                val body = resp?.body()
                if (resp?.isSuccessful == true && body != null) {
                    remote[id] = body
                    changed = true
                }
            }
            if (changed) rerender(activity)
        }
    }

    private fun rerender(activity: Activity) {
        if (session?.get() === activity && !activity.isFinishing && !activity.isDestroyed) render(activity, lastTranscripts)
    }
}
