/*
 * Keeps an in-memory list of device audio recordings, the user's selection and the wallet balance,
 * and takes selected recordings through upload, transcription and local storage. scanDeviceAudio
 * fills audioItems from MediaStore and carries over results for recordings it already knew. The
 * select methods fill selectedIds. processSelected or runSingleJob then take each chosen item
 * through a ProcessingJobLedgerV2 job, processWithApi (copy to cache and post) and applyPayload
 * (fill the texts, update the balance, insert a Transcript into Room). classifyTranscribeError
 * turns failures into a code, a user message and a retry flag, and applyLedgerState copies the
 * job's state back onto the item. The collections are plain shared state, and only balanceCredits
 * is volatile.
 */
package app.telnetia.ui.v2

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.format.DateUtils
import android.util.Log
import app.telnetia.TelnetiaApplication
import app.telnetia.ai.HonestCallAnalysis
import app.telnetia.api.ApiClient
import app.telnetia.data.Transcript
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object V2AudioRepository {
    private const val TAG = "V2AudioRepository"

    /**
     * Current scan results in MediaStore order (newest first). scanDeviceAudio replaces the whole
     * list, so callers should not hold indexes across a scan.
     */
    val audioItems = mutableListOf<V2AudioItem>()
    /**
     * Ids of chosen items. These are content URI strings, so a selection survives a rescan when
     * the same media row comes back. selectedItems() returns matches in audioItems order, not in
     * selection order.
     */
    val selectedIds = linkedSetOf<String>()
    /**
     * Set by openItem or selectOnly. It is not checked against audioItems, so it can name an item
     * that a later scan dropped. activeOrLatestItem then falls through to other candidates.
     */
    var activeItemId: String? = null
    /**
     * Ids of items completed by the last processSelected run, newest first, because completed ids
     * are inserted at index 0.
     */
    val lastProcessedIds = mutableListOf<String>()

    /**
     * Raw credit store. Writers clamp it to zero or above, and the walletBalance accessor clamps
     * again on read.
     */
    @Volatile var balanceCredits = 0
    @JvmStatic
    var latestProcessedTranscriptId: Long = -1L

    init {
        seedDemoIfEmpty()
    }

    @JvmStatic
    fun walletBalance(context: Context? = null): Int = walletBalance
    @JvmStatic
    var walletBalance: Int
        get() = balanceCredits.coerceAtLeast(0)
        set(value) {
            balanceCredits = value.coerceAtLeast(0)
        }

    @JvmStatic
    fun setWalletBalanceFromBackend(context: Context?, value: Any?) {
        setWalletBalanceFromBackend(value)
    }

    @JvmStatic
    fun setWalletBalanceFromBackend(value: Any?) {
        // Accepts any numeric or textual value coming from the backend bridge.
        val parsed: Int? = when (value) {
            null -> null
            is Int -> value
            is Long -> value.toInt()
            is Short -> value.toInt()
            is Byte -> value.toInt()
            is Float -> value.toInt()
            is Double -> value.toInt()
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> value.toString().trim().toIntOrNull()
        }
        if (parsed != null) walletBalance = parsed
    }

    @JvmStatic
    fun setLatestProcessedTranscriptIdFromBackend(value: Any?) {
        val parsed: Long? = when (value) {
            null -> null
            is Long -> value
            is Int -> value.toLong()
            is Short -> value.toLong()
            is Byte -> value.toLong()
            is Float -> value.toLong()
            is Double -> value.toLong()
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
            else -> value.toString().trim().toLongOrNull()
        }
        // Only set when > 0 so a bad read never wipes a known good value.
        if (parsed != null && parsed > 0L) latestProcessedTranscriptId = parsed
    }

    // Overload for call sites that pass (value, context).
    @JvmStatic
    fun setWalletBalanceFromBackend(value: Any?, context: Context?) {
        setWalletBalanceFromBackend(value)
    }

    @Synchronized
    fun seedDemoIfEmpty() {
        // Intentionally empty: no demo items are seeded.
    }

    /**
     * Builds a NOT_PROCESSED item with a fixed path and no content URI. Labels and credits are
     * derived through the same helpers a scanned row uses.
     */
    private fun demo(id: String, name: String, sec: Int, size: Long, label: String): V2AudioItem =
        V2AudioItem(
            id = id,
            name = name,
            path = "/Device/Recordings",
            timeLabel = label,
            durationLabel = formatDuration(sec),
            durationSeconds = sec,
            sizeLabel = formatSize(size),
            credits = creditsFor(sec),
            contentUri = null,
            status = V2AudioStatus.NOT_PROCESSED,
        )

    @JvmStatic
    fun bootstrapFromBackend(context: Context? = null) {
        walletBalance = walletBalance.coerceAtLeast(0)
        seedDemoIfEmpty()
    }

    @JvmStatic
    fun refreshQueueFromBackend(context: Context? = null) {
        balanceCredits = balanceCredits.coerceAtLeast(0)
        seedDemoIfEmpty()
    }

    fun stats(): V2AudioStats {
        val total = audioItems.size
        val done = audioItems.count { it.status == V2AudioStatus.COMPLETED }
        // Anything other than COMPLETED counts here, including LOW_CONFIDENCE_DONE, FAILED and
        // REFUNDED.
        val notDone = audioItems.count { it.status != V2AudioStatus.COMPLETED }
        val selected = selectedItems()
        val est = estimateCredits()
        val selectedSec = estimateDurationSeconds()
        return V2AudioStats(total, done, notDone, selected.size, est, selectedSec, balanceCredits)
    }

    fun selectedItems(): List<V2AudioItem> = audioItems.filter { selectedIds.contains(it.id) }

    fun processedItems(): List<V2AudioItem> = audioItems.filter { it.status == V2AudioStatus.COMPLETED }

    /**
     * Falls back in this order: the open item, the newest completed id from the last run, the
     * first selected item, the first processed item, and finally the first item in the list. It
     * returns null only when audioItems is empty.
     */
    fun activeOrLatestItem(): V2AudioItem? {
        val active = activeItemId?.let { id -> audioItems.firstOrNull { it.id == id } }
        if (active != null) return active
        val latest = lastProcessedIds.firstOrNull()?.let { id -> audioItems.firstOrNull { it.id == id } }
        return latest ?: selectedItems().firstOrNull() ?: processedItems().firstOrNull() ?: audioItems.firstOrNull()
    }

    fun openItem(id: String?) {
        // Null or blank ids are ignored, so the previous active item stays.
        if (!id.isNullOrBlank()) activeItemId = id
    }

    fun select(id: String, selected: Boolean) {
        if (selected) selectedIds.add(id) else selectedIds.remove(id)
    }

    fun clearSelection() {
        selectedIds.clear()
    }

    /**
     * Replaces the whole selection with one id and also makes it the active item.
     */
    fun selectOnly(id: String) {
        selectedIds.clear()
        selectedIds.add(id)
        activeItemId = id
    }

    /**
     * Resets the selected items before a run. Finished items keep progress 100. A
     * LOW_CONFIDENCE_DONE item becomes COMPLETED only when it has a transcript id or text, and
     * otherwise keeps its status. Every other status restarts as QUEUED at 0.
     */
    fun prepareProcessing() {
        lastProcessedIds.clear()
        selectedItems().forEach { item ->
            item.lastError = null
            when (item.status) {
                V2AudioStatus.COMPLETED, V2AudioStatus.LOW_CONFIDENCE_DONE -> {
                    item.progress = 100
                    // Only treat as truly Completed when a real transcript/job exists.
                    val hasReal = item.transcriptId != null || item.serverTranscriptId != null ||
                        !item.transcriptText.isNullOrBlank()
                    if (hasReal) item.status = V2AudioStatus.COMPLETED
                }
                else -> {
                    item.status = V2AudioStatus.QUEUED
                    item.progress = 0
                }
            }
        }
    }

    /**
     * Sums the per-item credits from creditsFor. For example, selecting 45 s and 90 s recordings
     * gives 2 + 3 = 5.
     */
    fun estimateCredits(): Int = selectedItems().sumOf { it.credits }

    fun estimateDurationSeconds(): Int = selectedItems().sumOf { it.durationSeconds }

    /**
     * Runs on the IO dispatcher and returns how many items the list holds afterwards. onProgress
     * fires after every 25 added items and once more at the end with both counts equal to the
     * final size.
     */
    suspend fun scanDeviceAudio(
        context: Context,
        limit: Int = 500,
        onProgress: suspend (found: Int, scanned: Int) -> Unit = { _, _ -> },
    ): Int = withContext(Dispatchers.IO) {
        // Keep the existing status of rows already in the list, keyed by content URI.
        val oldById = audioItems.associateBy { it.contentUri ?: it.path }
        val discovered = mutableListOf<V2AudioItem>()

        // On API 29 and later the external volume is queried by name. Older versions use the
        // legacy external audio URI.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }
        // All audio rows are returned, including call and voice recordings.
        val selection: String? = null
        // The last column is RELATIVE_PATH on API 29 and later and the absolute DATA path before
        // that. rowToItem looks up the same column.
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DURATION,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Audio.Media.RELATIVE_PATH else MediaStore.Audio.Media.DATA,
        )

        // Sorting by DATE_ADDED descending keeps the newest recordings first, so the limit cuts
        // off the oldest ones.
        context.contentResolver.query(
            collection,
            projection,
            selection,
            null,
            "${MediaStore.Audio.Media.DATE_ADDED} DESC",
        )?.use { cursor ->
            var scanned = 0
            // The limit counts accepted items, not cursor rows. Rows that rowToItem rejects do not
            // use it up.
            while (discovered.size < limit && cursor.moveToNext()) {
                rowToItem(cursor, oldById)?.let {
                    scanned++
                    discovered.add(it)
                    if (scanned % 25 == 0) onProgress(discovered.size, scanned)
                }
            }
        }

        // Replace the list with the freshly scanned items.
        audioItems.clear()
        audioItems.addAll(discovered)
        // Drops selections whose recordings were not found again, so selectedItems() cannot point
        // at vanished rows.
        selectedIds.retainAll(audioItems.map { it.id }.toSet())
        onProgress(audioItems.size, audioItems.size)
        audioItems.size
    }

    /**
     * Returns null when the _ID or DISPLAY_NAME column is missing. Other missing columns fall back
     * to size 0, the current time, or a duration of 0 ms.
     */
    internal fun rowToItem(cursor: Cursor, oldById: Map<String, V2AudioItem>): V2AudioItem? {
        val idCol = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
        val nameCol = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
        val sizeCol = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)
        val addedCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)
        val durationCol = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
        if (idCol < 0 || nameCol < 0) return null
        val id = cursor.getLong(idCol)
        // A blank or null display name becomes Audio_ followed by the media id.
        val name = cursor.getString(nameCol)?.takeIf { it.isNotBlank() } ?: "Audio_$id"
        val size = if (sizeCol >= 0) cursor.getLong(sizeCol) else 0L
        val added = if (addedCol >= 0) cursor.getLong(addedCol) else System.currentTimeMillis()
        // DATE_ADDED is stored in seconds; convert to millis when needed.
        val addedMs = if (added < 1_000_000_000_000L) added * 1000L else added
        val durationMs = if (durationCol >= 0) cursor.getLong(durationCol) else 0L
        // Rounds up to whole seconds with a minimum of 1. For example, 1500 ms gives 2 s and 0 ms
        // gives 1 s.
        val durationSec = max(1, ((durationMs + 999L) / 1000L).toInt())
        // This URI string is the item id, the content URI and the key into oldById. A previously
        // processed row is therefore matched only if its old key was the same URI.
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString()
        val pathCol = cursor.getColumnIndex(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Audio.Media.RELATIVE_PATH else MediaStore.Audio.Media.DATA
        )
        val relative = if (pathCol >= 0) cursor.getString(pathCol) else null
        val old = oldById[uri]
        // Shows the stored relative or absolute path when there is one, otherwise the URI.
        val path = relative?.takeIf { it.isNotBlank() } ?: uri
        return V2AudioItem(
            id = uri,
            name = name,
            path = path,
            timeLabel = DateUtils.getRelativeTimeSpanString(addedMs, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString(),
            durationLabel = formatDuration(durationSec),
            durationSeconds = durationSec,
            sizeLabel = formatSize(size),
            credits = creditsFor(durationSec),
            contentUri = uri,
            status = old?.status ?: V2AudioStatus.NOT_PROCESSED,
            progress = old?.progress ?: 0,
            transcriptId = old?.transcriptId,
            serverTranscriptId = old?.serverTranscriptId,
            transcriptText = old?.transcriptText ?: "",
            summaryText = old?.summaryText ?: "",
            keyPointsText = old?.keyPointsText ?: "",
            decisionsText = old?.decisionsText ?: "",
            nextStepsText = old?.nextStepsText ?: "",
            followupText = old?.followupText ?: "",
            coachText = old?.coachText ?: "",
            dealText = old?.dealText ?: "",
            speakerText = old?.speakerText ?: "",
            processedAt = old?.processedAt ?: 0L,
            synced = old?.synced ?: false,
        )
    }

    /**
     * Copies a ledger job onto the item. Existing transcript ids are never overwritten, and both
     * id fields fall back to the job's transcriptId. A blank job message counts as no error. A
     * status string not matched below leaves the item's status unchanged.
     */
    internal fun applyLedgerState(item: V2AudioItem, job: ProcessingJobV2) {
        item.progress = job.progress.coerceIn(0, 100)
        item.transcriptId = item.transcriptId ?: job.transcriptId
        item.serverTranscriptId = item.serverTranscriptId ?: job.transcriptId
        item.lastError = job.errorMessage ?: job.message.takeIf { it.isNotBlank() }
        item.status = when {
            job.status == "COMPLETED" -> V2AudioStatus.COMPLETED
            job.status == "QUEUED" -> V2AudioStatus.QUEUED
            // Any status in ProcessingJobLedgerV2.activeStatuses() counts as in progress. This is
            // checked after the COMPLETED and QUEUED strings.
            job.status in ProcessingJobLedgerV2.activeStatuses() -> V2AudioStatus.IN_PROGRESS
            job.status == "FAILED_RETRYABLE" ||
                job.status == "FAILED_FINAL" ||
                job.status.endsWith("RETRY_WAIT") -> V2AudioStatus.FAILED
            else -> item.status
        }
    }

    /**
     * Processes the selected items one after another on the IO dispatcher. Each item gets its own
     * ledger job. A failure in one item is recorded on that item, and the loop moves on to the
     * next.
     */
    suspend fun processSelected(
        context: Context,
        onProgress: suspend (V2AudioItem) -> Unit = {},
    ): Unit = withContext(Dispatchers.IO) {
        val app = context.applicationContext as TelnetiaApplication
        val selected = selectedItems()
        lastProcessedIds.clear()

        for (item in selected) {
            // Skip already truly completed items (real transcript only)
            val alreadyDone = item.status == V2AudioStatus.COMPLETED &&
                (item.status == V2AudioStatus.COMPLETED || item.transcriptId != null ||
                    !item.transcriptText.isNullOrBlank())
            // Only COMPLETED items are skipped. FAILED, QUEUED and low-confidence items are sent
            // again.
            if (alreadyDone && item.status == V2AudioStatus.COMPLETED) continue

            // Stage -> upload/transcribe.
            item.status = V2AudioStatus.IN_PROGRESS
            item.progress = 2
            onProgress(item)

            // Uses the signed-in user id when it is positive, otherwise the literal "local".
            val job = ProcessingJobLedgerV2.create(
                app,
                item,
                (app.prefs.userId.takeIf { it > 0L }?.toString() ?: "local"),
            )
            ProcessingJobLedgerV2.markRunning(app, job)
            applyLedgerState(item, job)
            onProgress(item)

            // Progress from processWithApi is clamped to 1..99, so 100 is set only by applyPayload
            // after success.
            val result = runCatching {
                processWithApi(app, item) { pct ->
                    item.progress = pct.coerceIn(1, 99)
                    ProcessingJobLedgerV2.updateProgress(
                        app,
                        job,
                        item.progress,
                        "Upload/transcribe\u2026"
                    )
                    onProgress(item)
                }
            }.getOrElse { t ->
                if (t is CancellationException) throw t
                val (code, safe, retry) = classifyTranscribeError(t)
                ProcessingJobLedgerV2.markFailed(app, job, code, safe, retry)
                applyLedgerState(item, job)
                // The label depends on the retry flag from classifyTranscribeError. For example,
                // an "HTTP 503" message gives retry true and "Queued for retry".
                item.syncedLabel = if (retry) "Queued for retry" else "Failed \u2022 credits not charged"
                item.synced = false
                onProgress(item)
                null
            }

            if (result != null) {
                // An unsynced payload is marked failed in the ledger, but still goes through
                // applyPayload, which sets the item to FAILED.
                if (result.synced) {
                    ProcessingJobLedgerV2.markCompleted(app, job, "Completed")
                } else {
                    ProcessingJobLedgerV2.markFailed(
                        app,
                        job,
                        ProcessingJobLedgerV2.TRANSCRIBE_FAILED_FINAL,
                        "Audio could not be transcribed. No credits were charged. Try again later or check your connection.",
                        true,
                    )
                }
                applyLedgerState(item, job)
                applyPayload(app, item, result)
                // Prepending keeps the newest completion first, which is the id activeOrLatestItem
                // picks up.
                if (item.status == V2AudioStatus.COMPLETED) lastProcessedIds.add(0, item.id)
                onProgress(item)
            }
        }

        // Align the latest transcript pointer with Room after processing has persisted transcripts.
        val safeUserId = app.prefs.userId.takeIf { it > 0L }?.toString() ?: "local"
        // Room is queried only for a signed-in user. A read failure is logged and leaves the
        // previous pointer as it was.
        if (safeUserId != "local") {
            runCatching {
                val dbMax = app.database.transcripts().latestServerTranscriptId() ?: 0L
                if (dbMax > 0L) latestProcessedTranscriptId = dbMax
            }.onFailure {
                Log.w(TAG, "Could not refresh latest transcript id from Room after process: ${it.message}")
            }
        }
    }

    /**
     * Result of runSingleJob: the transcript id and the credit figures on success, or the
     * classified error on failure.
     */
    sealed class V2ProcessResult {
        data class Ok(
            val transcriptId: Long,
            val creditsCharged: Int,
            val balanceRemaining: Int,
        ) : V2ProcessResult()

        data class Failed(
            val errorCode: String,
            val safeMessage: String,
            val refunded: Boolean,
        ) : V2ProcessResult()
    }

    /**
     * Processes one item regardless of the selection and does not touch lastProcessedIds. Stage
     * progress is passed on with a label from V2Steps for the same percent.
     */
    suspend fun runSingleJob(
        context: Context,
        item: V2AudioItem,
        onStageProgress: suspend (stageLabel: String, percent: Int) -> Unit = { _, _ -> },
    ): V2ProcessResult = withContext(Dispatchers.IO) {
        val app = context.applicationContext as TelnetiaApplication
        val safeUserId = app.prefs.userId.takeIf { it > 0L }?.toString() ?: "local"
        val job = ProcessingJobLedgerV2.create(app, item, safeUserId)
        ProcessingJobLedgerV2.markRunning(app, job)
        applyLedgerState(item, job)

        try {
            val raw = processWithApi(app, item) { pct ->
                item.progress = pct.coerceIn(1, 99)
                ProcessingJobLedgerV2.updateProgress(app, job, item.progress, "real backend processing")
                onStageProgress(V2Steps.labelForProgress(pct), pct)
            }

            // Persist result to Room + completed ledger.
            ProcessingJobLedgerV2.markCompleted(app, job, "Completed")
            applyLedgerState(item, job)
            applyPayload(app, item, raw)

            // Prefers the server id. It is -1 when neither id was set.
            val transcriptId = item.serverTranscriptId ?: item.transcriptId ?: -1L
            val charged = raw.creditsCharged
            // Read after applyPayload, so it reflects the balance from the server, or the locally
            // reduced balance when the server sent a negative value.
            val balance = walletBalance
            V2ProcessResult.Ok(
                transcriptId = transcriptId,
                creditsCharged = charged,
                balanceRemaining = balance,
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            val (code, safe, retryable) = classifyTranscribeError(e)
            ProcessingJobLedgerV2.markFailed(
                app,
                job,
                errorCode = code,
                errorMessage = safe,
                retryable = retryable,
            )
            applyLedgerState(item, job)
            // refunded is reported as true for every failure, whatever the retry flag.
            V2ProcessResult.Failed(
                errorCode = code,
                safeMessage = safe,
                refunded = true,
            )
        }
    }

    /**
     * The first matching rule wins, so their order matters. Most checks use the lowercased
     * message, so matching ignores case. The "HTTP 5" check uses the raw text because it matches
     * the "HTTP <code>" detail thrown by processWithApi.
     */
    internal fun classifyTranscribeError(t: Throwable): Triple<String, String, Boolean> {
        val raw = t.message ?: ""
        val msg = raw.lowercase()
        return when {
            "audio_decode_failed" in msg || "decode" in msg || "ffmpeg" in msg ->
                Triple(
                    "audio_decode_failed",
                    "Audio could not be decoded even after server conversion. No credits charged. Try another recording or share via WhatsApp support.",
                    false
                )
            "empty_transcript" in msg ||
                "could not transcribe" in msg ||
                "no clear speech" in msg ->
                Triple(
                    "empty_transcript",
                    "No clear speech was detected. No credits charged. Try a clearer recording.",
                    false
                )
            "no_providers" in msg || "no_providers_available" in msg ->
                Triple(
                    "server_busy",
                    "AI provider temporarily unavailable. Telnetia will retry automatically. No credits charged yet.",
                    true
                )
            // This must come before the IOException branch because SocketTimeoutException is an
            // IOException.
            t is SocketTimeoutException || "timeout" in msg ->
                Triple(
                    "network_timeout",
                    "Network timeout. The job will retry automatically. No credits charged yet.",
                    false
                )
            // Status-code rules below this point only apply to failures that are not IOExceptions,
            // such as the IllegalStateException processWithApi throws with "HTTP <code>".
            t is UnknownHostException || t is IOException ->
                Triple("network_down", "Network unavailable. Tap retry when connected.", false)
            "401" in msg || "please log in" in msg -> Triple(
                "auth_expired",
                "Session expired. Please sign in again.",
                false
            )
            "402" in msg || "insufficient" in msg -> Triple(
                "wallet_low",
                "Wallet balance insufficient. Add credits to retry.",
                false
            )
            // The server refuses a recording it already holds for this account (409) and charges
            // nothing for the refusal.
            "409" in msg -> Triple(
                "duplicate_audio",
                "This audio is already in your queue. No credits charged.",
                false
            )
            "413" in msg || "too large" in msg ->
                Triple(
                    "file_too_large",
                    "Audio file is too large. Telnetia will compress on server when possible; split very long recordings. No credits charged.",
                    false
                )
            "415" in msg || "unsupported" in msg ->
                Triple(
                    "unsupported_format",
                    "Audio format not supported after conversion. Try another recording format. No credits charged.",
                    false
                )
            "could not be opened" in msg || "file not found" in msg ->
                Triple(
                    "file_gone",
                    "Audio file is no longer accessible on this device.",
                    false
                )

            "HTTP 5" in raw || "server" in msg -> Triple(
                "server_busy",
                "Server busy \u2014 credits refunded. Retry shortly.",
                true
            )

            else -> Triple(
                "unknown",
                "Processing failed safely. Telnetia will retry when possible. No credits are charged until a result is ready.",
                false
            )
        }
    }

    /**
     * Needs a non-blank auth token and a readable source, and throws IllegalStateException
     * otherwise. It reports 18, then 32, then heartbeat ticks up to 77, then 78. The only value it
     * returns is a payload marked synced.
     */
    internal suspend fun processWithApi(application: TelnetiaApplication, item: V2AudioItem, progress: suspend (Int) -> Unit): ProcessPayload {
        val auth = application.prefs.authToken?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("Login token missing")
        // The progress callback is invoked before staging so the UI moves off the caller's
        // starting value.
        progress(18)
        // A null result from staging becomes "Audio file could not be opened".
        // classifyTranscribeError maps this to file_gone.
        val tempAudio = stageAudio(application, item) ?: throw IllegalStateException("Audio file could not be opened")
        var heartbeatJob: Job? = null
        // This is a separate scope rather than a child of the caller, so the ticker is stopped
        // only by the explicit cancels below.
        val heartbeatScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            progress(32)
            // Every second this raises progress by one from the item's current value, capped at
            // 77. For example, 32 reaches 77 after 45 ticks. The callback runs on
            // Dispatchers.Default, on a different thread from the upload.
            heartbeatJob = heartbeatScope.launch {
                // Keeps the progress moving while the upload is in flight.
                while (isActive) {
                    delay(1_000L)
                    progress(minOf(item.progress + 1, 77))
                }
            }
            val plain = "text/plain".toMediaTypeOrNull()
            val response = ApiClient.api.transcribe(
                ApiClient.authHeader(auth),
                MultipartBody.Part.createFormData("audio", item.name, tempAudio.asRequestBody("audio/*".toMediaTypeOrNull())),
                "v2_scanned_audio".toRequestBody(plain),
                (item.contentUri ?: item.path).toRequestBody(plain),
                item.durationSeconds.toString().toRequestBody(plain),
                "1".toRequestBody(plain),
            )
            // The ticker is stopped before the 78 update, so it cannot push progress back after
            // that.
            heartbeatJob?.cancelAndJoin()
            progress(78)
            val body = response.body()
            // A non-2xx response, a missing body or ok = false all throw. The detail is the
            // server's error text when present, otherwise "HTTP <code>".
            if (!response.isSuccessful || body == null || !body.ok) {
                val detail = body?.error ?: "HTTP ${response.code()}"
                throw IllegalStateException(detail)
            }
            // Blank fields are filled in: the fallback transcript, the fallback summary, language
            // "unknown", and the item's own duration or credits when the server sent zero or less.
            return ProcessPayload(
                transcript = body.transcript.ifBlank { fallbackTranscript(item) },
                summary = body.summary?.takeIf { it.isNotBlank() } ?: fallbackSummary(item),
                language = body.language.ifBlank { "unknown" },
                durationSeconds = body.durationSeconds.takeIf { it > 0 } ?: item.durationSeconds,
                creditsCharged = body.creditsCharged.takeIf { it > 0 } ?: item.credits,
                serverId = body.transcriptId,
                balanceRemaining = body.balanceRemaining,
                synced = true,
            )
        } finally {
            // NonCancellable lets the join finish even when the caller was cancelled. The scope is
            // then cancelled and the temp copy deleted on every exit path.
            runCatching { withContext(NonCancellable) { heartbeatJob?.cancelAndJoin() } }
            runCatching { heartbeatScope.cancel() }
            runCatching { tempAudio.delete() }
        }
    }

    /**
     * Copies the source into a timestamped file in the cache directory. It returns null when the
     * source cannot be opened, a plain path does not exist, the copy throws, or the copy is empty.
     */
    private fun stageAudio(context: Context, item: V2AudioItem): File? {
        val dir = File(context.cacheDir, "v2_selected_audio").apply { mkdirs() }
        // Characters outside letters, digits, dot, underscore and hyphen become underscores. For
        // example, "call 1.m4a" becomes "call_1.m4a" after the millisecond prefix.
        val safeName = System.currentTimeMillis().toString() + "_" + item.name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val out = File(dir, safeName)
        return try {
            val uriText = item.contentUri ?: item.path
            if (uriText.startsWith("content://")) {
                context.contentResolver.openInputStream(Uri.parse(uriText))?.use { input ->
                    out.outputStream().use { input.copyTo(it) }
                } ?: return null
            } else {
                val file = File(uriText)
                if (!file.exists()) return null
                file.inputStream().use { input -> out.outputStream().use { input.copyTo(it) } }
            }
            if (out.length() <= 0L) null else out
        } catch (t: Throwable) {
            // Cleanup partial bytes so a failed stage never looks like a successful input file.
            runCatching { out.delete() }
            Log.w(TAG, "stageAudio failed", t)
            null
        }
    }

    /**
     * A synced payload fills the item's text fields, marks it COMPLETED, updates the balance and
     * inserts a Transcript row. An unsynced one only marks the item FAILED and keeps any existing
     * error text.
     */
    internal suspend fun applyPayload(application: TelnetiaApplication, item: V2AudioItem, payload: ProcessPayload) {
        if (!payload.synced) {
            // Do not create a local transcript; mark the item failed.
            item.progress = 0
            item.status = V2AudioStatus.FAILED
            if (item.lastError.isNullOrBlank()) {
                item.lastError = "Transcription unavailable. Tap retry to try again."
            }
            return
        }
        item.progress = 92
        item.transcriptText = payload.transcript
        item.summaryText = payload.summary
        // The later analysis calls read item.transcriptText and item.summaryText, so those two
        // assignments must stay above them.
        item.keyPointsText = keyPoints(item, payload.transcript)
        item.decisionsText = decisions(item, payload.transcript)
        item.nextStepsText = nextSteps(item)
        item.followupText = followup(item)
        item.coachText = coach(item)
        item.dealText = deal(item)
        item.speakerText = speaker(item)
        item.serverTranscriptId = payload.serverId
        item.synced = payload.synced
        item.processedAt = System.currentTimeMillis()
        item.progress = 100
        item.status = V2AudioStatus.COMPLETED
        // A server balance of zero or more is used as it is. Otherwise the charge is subtracted
        // locally with a floor of zero. For example, 10 credits with a charge of 3 and a remaining
        // value of -1 gives 7.
        balanceCredits = if (payload.balanceRemaining >= 0) {
            payload.balanceRemaining
        } else {
            max(0, balanceCredits - payload.creditsCharged)
        }

        val entry = Transcript(
            serverId = payload.serverId,
            sourcePath = item.contentUri ?: item.path,
            sourceName = item.name,
            sourceType = "v2_scanned_audio",
            durationSeconds = payload.durationSeconds,
            transcriptText = payload.transcript,
            summaryText = payload.summary,
            language = payload.language,
            creditsCharged = payload.creditsCharged,
            synced = payload.synced,
        )
        // The value returned by the Room insert becomes the item's local transcript id. This runs
        // after the item is already marked COMPLETED.
        item.transcriptId = application.database.transcripts().insert(entry)
    }

    /**
     * Charges the estimated credits against the current balance, with a floor of zero. For
     * example, 4 credits on a balance of 3 gives 0.
     */
    internal fun localPayload(item: V2AudioItem): ProcessPayload {
        // Unsynced payload, so applyPayload records it as a failure.
        return ProcessPayload(
            transcript = fallbackTranscript(item),
            summary = fallbackSummary(item),
            language = "unknown",
            durationSeconds = item.durationSeconds,
            creditsCharged = item.credits,
            serverId = null,
            balanceRemaining = max(0, balanceCredits - item.credits),
            synced = false,
        )
    }

    private fun fallbackTranscript(item: V2AudioItem): String {
        return "Transcription unavailable. Tap retry to try again — your credits have not been charged."
    }

    private fun fallbackSummary(item: V2AudioItem): String {
        return "${item.name} was processed from scanned device audio. Telnetia prepared a transcript workspace, AI summary, follow-up guidance, and deal intelligence. Review the transcript and confirm exact customer details before sharing externally."
    }

    /**
     * Each call runs a full HonestCallAnalysis.analyze. A blank transcript argument falls back to
     * the item's stored transcript.
     */
    private fun analysisFor(item: V2AudioItem, transcript: String): HonestCallAnalysis.Result = HonestCallAnalysis.analyze(
        transcript.ifBlank { item.transcriptText },
        item.summaryText,
        item.name,
        item.durationLabel,
        item.credits,
    )

    private fun keyPoints(item: V2AudioItem, transcript: String): String = analysisFor(item, transcript).keyPoints
    private fun decisions(item: V2AudioItem, transcript: String): String = analysisFor(item, transcript).decisions

    private fun nextSteps(item: V2AudioItem): String = analysisFor(item, item.transcriptText).nextSteps

    private fun followup(item: V2AudioItem): String = analysisFor(item, item.transcriptText).followup

    private fun coach(item: V2AudioItem): String = analysisFor(item, item.transcriptText).coach

    private fun deal(item: V2AudioItem): String = analysisFor(item, item.transcriptText).deal

    private fun speaker(item: V2AudioItem): String = analysisFor(item, item.transcriptText).speaker

    fun statusText(item: V2AudioItem): String = when (item.status) {
        V2AudioStatus.COMPLETED -> "Processed"
        V2AudioStatus.LOW_CONFIDENCE_DONE -> "Low confidence"
        V2AudioStatus.IN_PROGRESS -> "Processing"
        V2AudioStatus.QUEUED -> "Queued"
        V2AudioStatus.FAILED -> "Failed"
        V2AudioStatus.REFUNDED -> "Refunded"
        V2AudioStatus.NEW -> "New"
        V2AudioStatus.NOT_PROCESSED -> "Not processed"
    }

    /**
     * One credit per started 30 seconds, with a minimum of 1. For example, 61 s gives ceil(2.03) =
     * 3, and 0 s gives 1.
     */
    fun creditsFor(seconds: Int): Int = max(1, ceil(seconds / 30.0).toInt())

    fun formatDuration(seconds: Int): String {
        val s = max(0, seconds)
        val h = s / 3600
        val m = (s % 3600) / 60
        val r = s % 60
        // Hours appear only when non-zero. For example, 3725 s gives "1h 2m 5s" and 65 s gives "1m
        // 5s". Negative input is treated as 0.
        return if (h > 0) "${h}h ${m}m ${r}s" else "${m}m ${r}s"
    }

    fun formatClock(seconds: Int): String {
        val s = max(0, seconds)
        val h = s / 3600
        val m = (s % 3600) / 60
        val r = s % 60
        // Minutes and seconds are zero-padded. For example, 65 s gives "01:05" and 3725 s gives
        // "1:02:05".
        return if (h > 0) "%d:%02d:%02d".format(h, m, r) else "%02d:%02d".format(m, r)
    }

    fun formatSize(bytes: Long): String = when {
        bytes <= 0L -> "—"
        // Anything under 1 MiB shows at least 1 KB. For example, 512 bytes gives "1 KB". 1,572,864
        // bytes gives "1.5 MB".
        bytes < 1024L * 1024L -> "${max(1L, bytes / 1024L)} KB"
        else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    }

    fun creditMath(): String {
        // For example, items worth 3, 1 and 2 credits give "(3 + 1 + 2)". An empty selection gives
        // an empty string.
        val math = selectedItems().joinToString(" + ") { it.credits.toString() }
        return if (math.isBlank()) "" else "($math)"
    }
}
