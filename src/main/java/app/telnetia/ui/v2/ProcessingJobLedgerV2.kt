/*
 * Keeps a per-device ledger of audio processing jobs as a JSON array in SharedPreferences,
 * separate from the in-memory V2AudioRepository that the selection screens change. Every
 * read-modify-write goes through read, changes rows in place and writes them back with save under
 * the shared claimLock monitor, and each save also queues a background copy into the Room table.
 * Batch calls (enqueue, syncFromRepository, updateFromItem) translate repository item statuses
 * into ledger statuses through mapStatus, while a worker drives one run with create, markRunning,
 * updateProgress and then markCompleted or markFailed on the returned job object. Worker locks are
 * fields on each row with an expiry time, and the stall check turns silent active jobs into
 * waiting or failed rows by their last heartbeat.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.util.Log
import app.telnetia.TelnetiaApplication
import app.telnetia.data.ProcessingJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable processing truth independent from selection state.
 * Selection can change freely; this ledger remains the source of queue/progress/credits state.
 */
object ProcessingJobLedgerV2 {
    /**
     * SharedPreferences file and key that hold the whole ledger as one JSON array string.
     */
    private const val PREF = "telnetia_processing_queue_v2"
    private const val KEY = "jobs_json"
    private const val TAG = "LedgerV2"

    const val STATUS_QUEUED = "QUEUED"
    const val STATUS_WAITING_NETWORK = "WAITING_NETWORK"
    const val STATUS_UPLOADING = "UPLOADING"
    const val STATUS_UPLOAD_RETRY_WAIT = "UPLOAD_RETRY_WAIT"
    const val STATUS_TRANSCRIBING = "TRANSCRIBING"
    const val STATUS_TRANSCRIPTION_RETRY_WAIT = "TRANSCRIPTION_RETRY_WAIT"
    const val STATUS_ANALYZING = "ANALYZING"
    const val STATUS_AI_RETRY_WAIT = "AI_RETRY_WAIT"
    const val STATUS_CREATING_SUMMARY = "CREATING_SUMMARY"
    const val STATUS_FINALIZING = "FINALIZING"
    const val STATUS_COMPLETED = "COMPLETED"
    /**
     * The retryable failure is stored under the text "FAILED_RETRYABLE", so stored rows, Room
     * mapping and rank all key on this value rather than the constant's name.
     */
    const val STATUS_FAILED = "FAILED_RETRYABLE"
    const val STATUS_FAILED_FINAL = "FAILED_FINAL"
    const val STATUS_CANCELLED = "CANCELLED"

    /** Error code of a transcription that produced no usable result (the payload was not synced). */
    const val TRANSCRIBE_FAILED_FINAL = "transcribe_failed_final"

    // ─── SQL row-lock simulation ───
    private val claimLock = Object()

    /**
     * A new set on each call; it covers waiting, in-flight and retry-wait states but not FAILED,
     * FAILED_FINAL, COMPLETED or CANCELLED, so credits, counts, stall checks and ETAs treat only
     * these rows as live.
     */
    fun activeStatuses(): Set<String> = setOf(
        STATUS_QUEUED,
        STATUS_WAITING_NETWORK,
        STATUS_UPLOADING, STATUS_UPLOAD_RETRY_WAIT,
        STATUS_TRANSCRIBING, STATUS_TRANSCRIPTION_RETRY_WAIT,
        STATUS_ANALYZING, STATUS_AI_RETRY_WAIT, STATUS_CREATING_SUMMARY, STATUS_FINALIZING
    )

    /**
     * Writes a selected batch into the ledger; items are deduplicated by id first, and positions
     * are 1-based within this batch, so the second of three distinct items gets position 2 of 3
     * while rows outside the batch keep their old position and total.
     */
    fun enqueue(context: Context, items: List<V2AudioItem>) {
        synchronized(claimLock) {
            val now = System.currentTimeMillis()
            val existing = read(context).associateBy { it.id }.toMutableMap()
            val selectedList = items.distinctBy { it.id }
            selectedList.forEachIndexed { index, item ->
                val pos = index + 1
                val old = existing[item.id]
                // A row that is already live keeps its status, progress and retry data; only its
                // place in the new batch is updated.
                if (old != null && old.status in activeStatuses()) {
                    old.position = pos
                    old.total = selectedList.size
                    old.updatedAt = now
                    return@forEachIndexed
                }

                // A completed row is never requeued by a new selection; it also only gets its
                // batch position refreshed.
                if (old != null && old.status == STATUS_COMPLETED) {
                    old.position = pos
                    old.total = selectedList.size
                    old.updatedAt = now
                    return@forEachIndexed
                }

                // Repository status is UI truth. Do not downgrade a completed item to queued.
                val mappedStatus = if (item.status == V2AudioStatus.COMPLETED) STATUS_COMPLETED else STATUS_QUEUED
                // Non-completed repository items are reset in place, so after this step the item
                // and the new row both start at 0 progress with no error.
                if (item.status != V2AudioStatus.COMPLETED) {
                    item.status = V2AudioStatus.QUEUED
                    item.progress = 0
                    item.lastError = null
                }

                // Failed, cancelled, unknown and missing rows are rebuilt here; createdAt,
                // attempts, maxAttempts and nextRetryAt carry over from an old row so a requeue
                // keeps its age and attempt history.
                existing[item.id] = ProcessingJobV2(
                    id = item.id,
                    name = item.name,
                    path = item.path,
                    timeLabel = item.timeLabel,
                    durationLabel = item.durationLabel,
                    durationSeconds = item.durationSeconds,
                    sizeLabel = item.sizeLabel,
                    credits = item.credits,
                    status = mappedStatus,
                    stage = stageFor(mappedStatus),
                    progress = if (mappedStatus == STATUS_COMPLETED) 100 else item.progress.coerceIn(0, 95),
                    etaSec = estimateEtaSeconds(
                        durationSeconds = item.durationSeconds,
                        status = mappedStatus,
                        progress = item.progress
                    ),
                    position = pos,
                    total = selectedList.size,
                    message = messageFor(mappedStatus, item.progress, pos, selectedList.size),
                    errorMessage = item.lastError,
                    transcriptId = item.transcriptId ?: item.serverTranscriptId,
                    createdAt = old?.createdAt ?: now,
                    updatedAt = now,
                    attempts = old?.attempts ?: 0,
                    maxAttempts = old?.maxAttempts ?: 3,
                    nextRetryAt = old?.nextRetryAt ?: 0L,
                    lastHeartbeatAt = now
                )
            }
            // Saved in rank order, so live work stays ahead of queued, failed, completed and
            // cancelled rows.
            save(context, existing.values.sorted())
        }
    }

    /**
     * Pulls repository item states into rows that already exist; items without a row are ignored,
     * and rows without an item only go through the stall check.
     */
    fun syncFromRepository(context: Context) {
        synchronized(claimLock) {
            val jobs = read(context).associateBy { it.id }.toMutableMap()
            val now = System.currentTimeMillis()
            var changed = false
            V2AudioRepository.audioItems.forEach { item ->
                val old = jobs[item.id] ?: return@forEach
                // mapStatus sends any status it does not list explicitly to QUEUED, which is why
                // the preserve check below is needed for fresh repository defaults.
                val targetStatus = mapStatus(item.status, item.progress)
                // Do not let a fresh repository default (NEW / NOT_PROCESSED) override the ledger row.
                val preserveLedgerTruth = shouldPreserveLedgerStatus(old.status, item.status)
                // When the ledger is preserved, its status and progress stand; otherwise the
                // repository wins, with in-flight progress capped at 95 so only COMPLETED shows
                // 100.
                val normalizedStatus = if (preserveLedgerTruth) old.status else targetStatus
                val targetProgress = when {
                    normalizedStatus == STATUS_COMPLETED -> 100
                    preserveLedgerTruth -> old.progress
                    else -> item.progress.coerceIn(0, 95)
                }
                val targetTranscriptId = item.transcriptId ?: item.serverTranscriptId ?: old.transcriptId
                // While preserving, a stored error is kept and the item's error is used only if
                // the row has none.
                val targetError = if (preserveLedgerTruth) old.errorMessage ?: item.lastError else item.lastError
                // Only status, progress, error and transcript id count as changes; if just the
                // ETA, stage or message moved, the objects are updated but nothing is saved.
                val hasChange = old.status != normalizedStatus ||
                    old.progress != targetProgress ||
                    old.errorMessage != targetError ||
                    old.transcriptId != targetTranscriptId

                old.status = normalizedStatus
                old.stage = stageFor(normalizedStatus)
                old.progress = targetProgress
                old.etaSec = estimateEtaSeconds(item.durationSeconds, normalizedStatus, targetProgress)
                old.message = if (preserveLedgerTruth) old.message else messageFor(normalizedStatus, targetProgress, old.position, old.total)
                old.errorMessage = targetError
                old.transcriptId = targetTranscriptId
                if (hasChange) {
                    old.updatedAt = now
                    old.lastHeartbeatAt = now
                    changed = true
                }
            }

            // The list copy holds the same job objects as the map, so stall changes made on it are
            // the ones saved below.
            val stallChanged = markStalledJobsInPlace(jobs.values.toMutableList(), now)
            // Nothing is written when neither the sync nor the stall check changed a row, which
            // keeps frequent calls from rewriting the ledger.
            if (changed || stallChanged) save(context, jobs.values.sorted())
        }
    }

    /**
     * Applies one repository item straight onto its row without the preserve check, so the item's
     * status always wins here.
     */
    fun updateFromItem(context: Context, item: V2AudioItem) {
        synchronized(claimLock) {
            val jobs = read(context)
            val idx = jobs.indexOfFirst { it.id == item.id }
            if (idx < 0) {
                // An item with no row is enqueued as a batch of one; the JVM monitor is reentrant,
                // so calling enqueue while holding claimLock does not block.
                enqueue(context, listOf(item))
                return
            }
            val old = jobs[idx]
            val now = System.currentTimeMillis()
            val mapped = mapStatus(item.status, item.progress)
            val tid = item.transcriptId ?: item.serverTranscriptId ?: old.transcriptId
            // A completed item is only shown as completed once a positive transcript id is known;
            // for example COMPLETED with no id, or an id of 0, stays FINALIZING at its capped
            // progress.
            val safeStatus = if (mapped == STATUS_COMPLETED && (tid == null || tid <= 0L)) STATUS_FINALIZING else mapped
            old.status = safeStatus
            old.stage = stageFor(safeStatus)
            old.progress = if (safeStatus == STATUS_COMPLETED) 100 else item.progress.coerceIn(0, 95)
            old.etaSec = estimateEtaSeconds(item.durationSeconds, safeStatus, old.progress)
            old.message = messageFor(safeStatus, old.progress, old.position, old.total)
            old.errorMessage = item.lastError
            old.transcriptId = tid
            old.updatedAt = now
            old.lastHeartbeatAt = now
            save(context, jobs.sorted())
        }
    }

    /**
     * Schedules an automatic retry: the code picks which retry-wait state the row enters, and
     * nextRetryAt is now plus delayMs.
     */
    fun markRetryWait(context: Context, id: String, code: String, safeMessage: String, attempt: Int, delayMs: Long) {
        synchronized(claimLock) {
            val jobs = read(context)
            val old = jobs.firstOrNull { it.id == id } ?: return
            val now = System.currentTimeMillis()
            old.status = when {
                // Upload is checked first, so a code containing both "upload" and an "ai" word
                // still becomes an upload retry.
                code.contains("upload", ignoreCase = true) -> STATUS_UPLOAD_RETRY_WAIT
                // "ai" counts only as a whole word of the code, so "audio_decode_failed" or
                // "transcribe_failed_final" (the "ai" inside "failed") stay transcription retries.
                code.split('_', '-', ' ', '.').any { it.equals("ai", ignoreCase = true) } ||
                    code.contains("summary", ignoreCase = true) -> STATUS_AI_RETRY_WAIT
                else -> STATUS_TRANSCRIPTION_RETRY_WAIT
            }
            // attempts is set to the caller's count rather than incremented here.
            old.attempts = attempt
            old.nextRetryAt = now + delayMs
            // Keeps a retrying row off both 0 and the high end, so a row at 0% shows 1% and one at
            // 95% shows 94%.
            old.progress = old.progress.coerceIn(1, 94)
            old.errorMessage = safeMessage
            old.message = "$safeMessage Retrying automatically."
            old.updatedAt = now
            save(context, jobs.sorted())
        }
    }

    /**
     * Id-based failure for rows the caller does not hold as an object; it rewrites status,
     * messages and progress but leaves stage and ETA as they were.
     */
    fun markFailed(context: Context, id: String, safeMessage: String, finalFailure: Boolean = false) {
        synchronized(claimLock) {
            val jobs = read(context)
            val old = jobs.firstOrNull { it.id == id } ?: return
            old.status = if (finalFailure) STATUS_FAILED_FINAL else STATUS_FAILED
            old.errorMessage = safeMessage
            old.message = if (finalFailure) "Failed after retries — tap Retry when ready." else "Needs retry — tap Retry."
            old.progress = old.progress.coerceIn(0, 95)
            old.updatedAt = System.currentTimeMillis()
            save(context, jobs.sorted())
        }
    }

    /**
     * Opens the ledger row for one run of [item] and returns it. A row the item already has is
     * reused with its createdAt and attempt count, so a rerun stays one job; otherwise a queued row
     * is added at the end of the batch. The job object is what the other single-job calls below
     * take: each of them changes it in place and stores it, so the caller reads the new state from
     * it. Rows are per device; [userId] only goes to the log.
     */
    fun create(context: Context, item: V2AudioItem, userId: String): ProcessingJobV2 {
        // This read is taken outside claimLock; store below re-reads under the lock and replaces
        // the row by id.
        val jobs = read(context)
        val now = System.currentTimeMillis()
        val old = jobs.firstOrNull { it.id == item.id }
        val job = ProcessingJobV2(
            id = item.id,
            name = item.name,
            path = item.path,
            timeLabel = item.timeLabel,
            durationLabel = item.durationLabel,
            durationSeconds = item.durationSeconds,
            sizeLabel = item.sizeLabel,
            credits = item.credits,
            status = STATUS_QUEUED,
            stage = stageFor(STATUS_QUEUED),
            progress = 0,
            etaSec = estimateEtaSeconds(item.durationSeconds, STATUS_QUEUED, 0),
            position = old?.position ?: (jobs.size + 1),
            total = old?.total ?: (jobs.size + 1),
            message = "",
            transcriptId = item.transcriptId ?: item.serverTranscriptId,
            createdAt = old?.createdAt ?: now,
            updatedAt = now,
            attempts = old?.attempts ?: 0,
            maxAttempts = old?.maxAttempts ?: 3,
            lastHeartbeatAt = now,
        )
        // The message is built after the constructor because it needs the position and total
        // chosen just above.
        job.message = messageFor(job.status, 0, job.position, job.total)
        Log.d(TAG, "create job ${job.id} for user $userId")
        // store keeps whatever lock the stored row holds and copies it into this job object.
        store(context, job)
        return job
    }

    /** Marks the start of a run: uploading, one more attempt, fresh heartbeat. */
    fun markRunning(context: Context, job: ProcessingJobV2) {
        val now = System.currentTimeMillis()
        job.status = STATUS_UPLOADING
        job.stage = stageFor(STATUS_UPLOADING)
        // Each run start counts as one attempt on top of the count carried over by create;
        // progress is left as it was.
        job.attempts += 1
        job.errorMessage = null
        job.message = messageFor(STATUS_UPLOADING, job.progress, job.position, job.total)
        job.etaSec = estimateEtaSeconds(job.durationSeconds, STATUS_UPLOADING, job.progress)
        job.updatedAt = now
        job.lastHeartbeatAt = now
        store(context, job)
    }

    /**
     * Moves a running job to the stage its progress belongs to (the same bands as a repository item
     * in progress) and shows [label] with the percentage. Each call counts as a heartbeat.
     */
    fun updateProgress(context: Context, job: ProcessingJobV2, progress: Int, label: String) {
        val now = System.currentTimeMillis()
        // Capped at 99 so progress can never report completion; only markCompleted sets 100.
        val pct = progress.coerceIn(0, 99)
        // Uses the IN_PROGRESS bands: below 25 uploading, below 65 transcribing, below 90
        // analyzing, else creating summary, so progress 70 becomes ANALYZING with the message
        // "label • 70%".
        val status = mapStatus(V2AudioStatus.IN_PROGRESS, pct)
        job.status = status
        job.stage = stageFor(status)
        job.progress = pct
        job.message = "$label • $pct%"
        job.etaSec = estimateEtaSeconds(job.durationSeconds, status, pct)
        job.updatedAt = now
        job.lastHeartbeatAt = now
        store(context, job)
    }

    fun markCompleted(context: Context, job: ProcessingJobV2, message: String) {
        val now = System.currentTimeMillis()
        job.status = STATUS_COMPLETED
        job.stage = stageFor(STATUS_COMPLETED)
        job.progress = 100
        // ETA 0 and nextRetryAt 0 clear any countdown and pending retry on the finished row.
        job.etaSec = 0
        job.message = message
        job.errorMessage = null
        // Also cancels any automatic retry that markRetryWait had scheduled.
        job.nextRetryAt = 0L
        job.updatedAt = now
        job.lastHeartbeatAt = now
        store(context, job)
    }

    /**
     * Ends a run as failed: retryable failures wait for Retry, the others are final. The user sees
     * [errorMessage]; [errorCode] goes to the log.
     */
    fun markFailed(context: Context, job: ProcessingJobV2, errorCode: String, errorMessage: String, retryable: Boolean) {
        // Unlike the id-based overload, this one also updates the stage and zeroes the ETA.
        val status = if (retryable) STATUS_FAILED else STATUS_FAILED_FINAL
        job.status = status
        job.stage = stageFor(status)
        job.progress = job.progress.coerceIn(0, 95)
        job.etaSec = 0
        job.errorMessage = errorMessage
        job.message = messageFor(status, job.progress, job.position, job.total)
        job.updatedAt = System.currentTimeMillis()
        Log.w(TAG, "job ${job.id} failed: $errorCode")
        store(context, job)
    }

    /** Replaces the stored row of [job] (or adds it) and saves the ledger. */
    private fun store(context: Context, job: ProcessingJobV2) {
        synchronized(claimLock) {
            val jobs = read(context)
            val idx = jobs.indexOfFirst { it.id == job.id }
            if (idx >= 0) {
                // The stored lock fields win over the object's, so progress and status writes from
                // a run never change who holds the lock or when it expires.
                job.lockedBy = jobs[idx].lockedBy
                job.lockExpiresAt = jobs[idx].lockExpiresAt
                jobs[idx] = job
            } else jobs.add(job)
            save(context, jobs.sorted())
        }
    }

    fun retryAll(context: Context): Int {
        synchronized(claimLock) {
            val jobs = read(context)
            // Every waiting, failed or cancelled row is retryable, including FAILED_FINAL; any
            // status ending in RETRY_WAIT is matched by suffix.
            val retryable = jobs.filter { it.status == STATUS_FAILED || it.status == STATUS_FAILED_FINAL || it.status == STATUS_WAITING_NETWORK || it.status == STATUS_CANCELLED || it.status.endsWith("RETRY_WAIT") }
            // The filtered list holds the same objects as jobs, so these changes are what gets
            // saved; attempts is left untouched.
            retryable.forEach { job ->
                val now = System.currentTimeMillis()
                job.status = STATUS_QUEUED
                job.stage = stageFor(STATUS_QUEUED)
                job.progress = 0
                job.message = "Retry queued"
                job.errorMessage = null
                job.nextRetryAt = 0L
                job.lastHeartbeatAt = now
                // Any worker lock is dropped so a fresh worker can claim the requeued row at once.
                job.lockedBy = null
                job.lockExpiresAt = 0L
                job.updatedAt = now
                // The matching repository item is reset and reselected as well, so the selection
                // screens and a later sync see it as queued.
                V2AudioRepository.audioItems.firstOrNull { it.id == job.id }?.let {
                    it.status = V2AudioStatus.QUEUED
                    it.progress = 0
                    it.lastError = null
                    V2AudioRepository.selectedIds.add(it.id)
                }
            }
            if (retryable.isNotEmpty()) save(context, jobs.sorted())
            // Returns how many rows were requeued; 0 means nothing was saved.
            return retryable.size
        }
    }

    /**
     * Cancels every live row and returns how many; rows already failed, completed or cancelled are
     * left alone.
     */
    fun cancelActive(context: Context): Int {
        synchronized(claimLock) {
            val jobs = read(context)
            val active = jobs.filter { it.status in activeStatuses() }
            active.forEach { job ->
                job.status = STATUS_CANCELLED
                job.stage = stageFor(STATUS_CANCELLED)
                job.message = "Cancelled by user — reserved credits released"
                job.progress = job.progress.coerceIn(0, 95)
                job.updatedAt = System.currentTimeMillis()
                V2AudioRepository.audioItems.firstOrNull { it.id == job.id }?.let {
                    // The repository shows cancellation as FAILED; shouldPreserveLedgerStatus
                    // keeps such rows CANCELLED, since otherwise a sync would turn them into
                    // retryable failures.
                    it.status = V2AudioStatus.FAILED
                    it.lastError = "Cancelled by user"
                    V2AudioRepository.selectedIds.remove(it.id)
                }
            }
            if (active.isNotEmpty()) save(context, jobs.sorted())
            return active.size
        }
    }


    // ─── SQL row-lock simulation ───
    /**
     * Acquire exclusive claim on a job. Returns true if this worker now owns the lock.
     * Uses synchronized to simulate SQL row-locking (serializable_isolation).
     */
    fun tryAcquireLock(context: Context, jobId: String, workerId: String, ttlMs: Long = LOCK_TTL_DEFAULT_MS): Boolean {
        synchronized(claimLock) {
            val jobs = read(context)
            val job = jobs.firstOrNull { it.id == jobId } ?: return false
            val now = System.currentTimeMillis()
            // A blank lockedBy counts as no lock, matching save, which writes a missing owner as
            // an empty string.
            val lockHeld = job.lockedBy != null && job.lockedBy!!.isNotBlank()
            // An expiry of 0 is never treated as expired, so a held lock with no expiry time only
            // passes to its own worker; for example an expiry 10 ms in the past lets any worker
            // take over.
            val lockExpired = job.lockExpiresAt in 1..now
            // Reacquiring by the same worker succeeds and pushes the expiry to now plus ttlMs.
            if (!lockHeld || job.lockedBy == workerId || lockExpired) {
                job.lockedBy = workerId
                job.lockExpiresAt = now + ttlMs
                job.lastHeartbeatAt = now
                job.updatedAt = now
                // Saved in the order read returned, which is already rank-sorted.
                save(context, jobs)
                return true
            }
            return false
        }
    }

    /**
     * Extend the lock during long-running work.
     */
    fun heartbeat(context: Context, jobId: String, workerId: String, ttlMs: Long = LOCK_TTL_DEFAULT_MS): Boolean {
        synchronized(claimLock) {
            val jobs = read(context)
            val job = jobs.firstOrNull { it.id == jobId } ?: return false
            if (job.lockedBy != null && job.lockedBy!!.isNotBlank() && job.lockedBy != workerId) return false
            val now = System.currentTimeMillis()
            job.lockedBy = workerId
            job.lockExpiresAt = now + ttlMs
            job.lastHeartbeatAt = now
            job.updatedAt = now
            save(context, jobs)
            return true
        }
    }

    /**
     * Clears the lock only for its owner or when no lock is held; another worker's lock is left in
     * place and nothing is saved.
     */
    fun releaseLock(context: Context, jobId: String, workerId: String) {
        synchronized(claimLock) {
            val jobs = read(context)
            val job = jobs.firstOrNull { it.id == jobId } ?: return
            if (job.lockedBy == null || job.lockedBy!!.isBlank() || job.lockedBy == workerId) {
                job.lockedBy = null
                job.lockExpiresAt = 0L
                job.updatedAt = System.currentTimeMillis()
                save(context, jobs)
            }
        }
    }

    /**
     * Runs the stall rules on the stored ledger and saves only when a row changed; returns whether
     * one did.
     */
    fun markStalledJobs(context: Context): Boolean {
        synchronized(claimLock) {
            val jobs = read(context)
            val now = System.currentTimeMillis()
            val changed = markStalledJobsInPlace(jobs, now)
            if (changed) save(context, jobs.sorted())
            return changed
        }
    }

    /**
     * Ages live rows by their last heartbeat and checks the longest threshold first, so a row
     * silent for 16 minutes fails outright instead of first going to waiting.
     */
    private fun markStalledJobsInPlace(jobs: MutableList<ProcessingJobV2>, now: Long): Boolean {
        var changed = false
        jobs.forEach { job ->
            if (job.status !in activeStatuses()) return@forEach
            // Falls back to updatedAt when no heartbeat was recorded.
            val lastSeen = if (job.lastHeartbeatAt > 0L) job.lastHeartbeatAt else job.updatedAt
            val staleForMs = now - lastSeen
            when {
                // Beyond 15 minutes the row becomes a retryable failure; stage and heartbeat are
                // not touched.
                staleForMs > HARD_STALL_MS -> {
                    job.status = STATUS_FAILED
                    job.message = "Processing stalled. Tap Retry from Queue Manager."
                    job.errorMessage = "No progress update for 15 minutes."
                    job.updatedAt = now
                }
                // Beyond 6 minutes a row, including one in a retry wait, moves to WAITING_NETWORK;
                // a row already waiting skips this branch and later reaches the hard limit.
                staleForMs > LONG_STALL_MS && job.status != STATUS_WAITING_NETWORK -> {
                    job.status = STATUS_WAITING_NETWORK
                    job.message = "Taking longer than expected. Check network or tap Retry."
                    job.errorMessage = "No backend update recently."
                    job.updatedAt = now
                }
                // Beyond 2 minutes only the message changes, and only for rows not already waiting
                // or in a retry wait; for example TRANSCRIBING silent for 3 minutes keeps its
                // status.
                staleForMs > STALL_MS && job.status !in setOf(STATUS_WAITING_NETWORK, STATUS_UPLOAD_RETRY_WAIT, STATUS_TRANSCRIPTION_RETRY_WAIT, STATUS_AI_RETRY_WAIT) -> {
                    job.message = "Still working. If this does not move soon, tap Refresh or Retry."
                }
                else -> return@forEach
            }
            // The status and heartbeat are not renewed by these branches, so a silent row keeps
            // aging and a soft-stall row reports a change on every check.
            changed = true
        }
        return changed
    }

    /**
     * Rebuilds job objects from the stored JSON with defaults for missing fields; entries that are
     * not objects are skipped, and JSON that cannot be parsed yields an empty list.
     */
    fun read(context: Context): MutableList<ProcessingJobV2> {
        val raw = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]"
        return runCatching {
            val arr = JSONArray(raw)
            val out = mutableListOf<ProcessingJobV2>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    ProcessingJobV2(
                        id = o.optString("id"),
                        name = o.optString("name"),
                        path = o.optString("path"),
                        timeLabel = o.optString("timeLabel"),
                        durationLabel = o.optString("durationLabel"),
                        durationSeconds = o.optInt("durationSeconds", 0),
                        sizeLabel = o.optString("sizeLabel"),
                        credits = o.optInt("credits", 1),
                        status = normalizeStatus(o.optString("status", STATUS_QUEUED)),
                        stage = o.optString("stage", "queued"),
                        progress = o.optInt("progress", 0).coerceIn(0, 100),
                        etaSec = o.optInt("etaSec", 0).coerceAtLeast(0),
                        position = o.optInt("position", i + 1),
                        total = o.optInt("total", arr.length()),
                        message = o.optString("message"),
                        errorMessage = o.optString("errorMessage").ifBlank { null },
                        transcriptId = if (o.has("transcriptId")) {
                            // save omits transcriptId unless it is positive, so a missing or null
                            // value reads back as null.
                            o.optLong("transcriptId").takeIf { !o.isNull("transcriptId") }
                        } else null,
                        createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                        updatedAt = o.optLong("updatedAt", System.currentTimeMillis()),
                        attempts = o.optInt("attempts", 0),
                        maxAttempts = o.optInt("maxAttempts", 3),
                        nextRetryAt = o.optLong("nextRetryAt", 0L),
                        lastHeartbeatAt = o.optLong("lastHeartbeatAt", o.optLong("updatedAt", System.currentTimeMillis())),
                        lockedBy = o.optString("lockedBy").ifBlank { null },
                        lockExpiresAt = o.optLong("lockExpiresAt", 0L)
                    )
                )
            }
            // Returned in rank order, so callers that save without sorting keep this order.
            out.sorted()
        }.getOrElse { mutableListOf() }
    }

    /**
     * Writes the full list in the order given; SharedPreferences apply() updates the in-memory
     * copy at once and writes to disk in the background.
     */
    fun save(context: Context, jobs: List<ProcessingJobV2>) {
        val arr = JSONArray()
        jobs.forEach { j ->
            arr.put(JSONObject().apply {
                put("id", j.id)
                put("name", j.name)
                put("path", j.path)
                put("timeLabel", j.timeLabel)
                put("durationLabel", j.durationLabel)
                put("durationSeconds", j.durationSeconds)
                put("sizeLabel", j.sizeLabel)
                put("credits", j.credits)
                put("status", j.status)
                put("stage", j.stage)
                put("progress", j.progress.coerceIn(0, 100))
                put("etaSec", j.etaSec.coerceAtLeast(0))
                put("position", j.position)
                put("total", j.total)
                put("message", j.message)
                // Null error and lock owner are stored as empty strings, which read turns back
                // into null through ifBlank.
                put("errorMessage", j.errorMessage ?: "")
                j.transcriptId?.takeIf { it > 0 }?.let { put("transcriptId", it) }
                put("createdAt", j.createdAt)
                put("updatedAt", j.updatedAt)
                put("attempts", j.attempts)
                put("maxAttempts", j.maxAttempts)
                put("nextRetryAt", j.nextRetryAt)
                put("lastHeartbeatAt", j.lastHeartbeatAt)
                put("lockedBy", j.lockedBy ?: "")
                put("lockExpiresAt", j.lockExpiresAt)
            })
        }
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, arr.toString())
            .apply()

        // Mirror the snapshot into the Room database. Side-effect only — JSON remains the
        // source of truth, and mirror failures are ignored.
        val appCtx = context.applicationContext
        // The application context is passed so the background write does not hold on to a
        // shorter-lived context.
        mirrorToRoom(appCtx, jobs.toList())
    }

    /** Background mirror writer. Never blocks the caller. */
    private val mirrorScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )

    /**
     * Upserts every ledger row into Room on the IO dispatcher; an empty ledger is not mirrored at
     * all, and any exception is logged and dropped.
     */
    private fun mirrorToRoom(context: Context, jobs: List<ProcessingJobV2>) {
        if (jobs.isEmpty()) return
        mirrorScope.launch {
            runCatching {
                // A context whose application is not TelnetiaApplication skips the mirror silently.
                val app = context.applicationContext as? TelnetiaApplication ?: return@runCatching
                val dao = app.database.processingJobs()
                dao.upsertAll(jobs.map { mapLedgerToRoomRow(it) })
            }.onFailure {
                Log.w("LedgerV2.mirror", "mirror failed (non-fatal): ${it.message ?: it.javaClass.simpleName}")
            }
        }
    }

    /**
     * Map the ledger job to the Room row; the ledger status is translated by [mapStatusToRoom].
     */
    private fun mapLedgerToRoomRow(job: ProcessingJobV2): ProcessingJob {
        // Room keeps a subset of the ledger fields; path, labels, position, locks and retry timing
        // are not copied.
        val roomStatus = mapStatusToRoom(job.status)
        return ProcessingJob(
            id = job.id,
            name = job.name,
            durationLabel = job.durationLabel,
            credits = job.credits,
            status = roomStatus,
            stage = job.stage,
            progress = job.progress.coerceIn(0, 100),
            etaSec = job.etaSec.coerceAtLeast(0),
            transcriptId = job.transcriptId,
            errorMessage = job.errorMessage,
            attempts = job.attempts,
            createdAt = job.createdAt,
            updatedAt = job.updatedAt,
            heartbeatAt = if (job.lastHeartbeatAt > 0L) job.lastHeartbeatAt else job.updatedAt
        )
    }

    /**
     * Collapses the ledger statuses into fewer Room states: the four working states become
     * "active", waiting, every retry wait and the retryable failure become "recovering", and
     * unknown text becomes "queued".
     */
    private fun mapStatusToRoom(ledgerStatus: String): String = when (ledgerStatus) {
        STATUS_QUEUED -> "queued"
        STATUS_WAITING_NETWORK -> "recovering"
        STATUS_UPLOADING -> "active"
        STATUS_UPLOAD_RETRY_WAIT -> "recovering"
        STATUS_TRANSCRIBING -> "active"
        STATUS_TRANSCRIPTION_RETRY_WAIT -> "recovering"
        STATUS_ANALYZING -> "active"
        STATUS_AI_RETRY_WAIT -> "recovering"
        STATUS_CREATING_SUMMARY -> "active"
        STATUS_FINALIZING -> "verifying"
        STATUS_COMPLETED -> "completed"
        STATUS_FAILED -> "recovering"
        STATUS_FAILED_FINAL -> "failed"
        STATUS_CANCELLED -> "cancelled"
        else -> "queued"
    }

    fun activeCount(context: Context): Int = read(context).count { it.status in activeStatuses() }
    fun completedCount(context: Context): Int = read(context).count { it.status == STATUS_COMPLETED }
    fun failedCount(context: Context): Int = read(context).count { it.status == STATUS_FAILED || it.status == STATUS_FAILED_FINAL }
    /**
     * Credits of live rows count as reserved; completed rows count as charged in the next line, so
     * a failed or cancelled row counts in neither.
     */
    fun reservedCredits(context: Context): Int = read(context).filter { it.status in activeStatuses() }.sumOf { it.credits }
    fun chargedCredits(context: Context): Int = read(context).filter { it.status == STATUS_COMPLETED }.sumOf { it.credits }

    /**
     * Formats seconds for display, for example 45 as "~45s left", 125 as "~2m 5s left" and 3725 as
     * "~1h 2m left"; 0 or less shows the updating text.
     */
    fun etaLabel(sec: Int): String {
        if (sec <= 0) return "ETA updating…"
        return when {
            sec < 60 -> "~${sec}s left"
            sec < 3600 -> "~${sec / 60}m ${sec % 60}s left"
            else -> "~${sec / 3600}h ${(sec % 3600) / 60}m left"
        }
    }

    fun stageLabel(status: String): String = when (status) {
        STATUS_QUEUED -> "Queued safely"
        STATUS_WAITING_NETWORK -> "Waiting for network"
        STATUS_UPLOADING -> "Uploading securely"
        STATUS_UPLOAD_RETRY_WAIT -> "Upload retry scheduled"
        STATUS_TRANSCRIBING -> "Transcribing audio"
        STATUS_TRANSCRIPTION_RETRY_WAIT -> "Transcription retry scheduled"
        STATUS_ANALYZING -> "Analyzing conversation"
        STATUS_AI_RETRY_WAIT -> "AI retry scheduled"
        STATUS_CREATING_SUMMARY -> "Creating AI summary"
        STATUS_FINALIZING -> "Finalizing result"
        STATUS_COMPLETED -> "Ready"
        STATUS_FAILED -> "Needs retry"
        STATUS_FAILED_FINAL -> "Failed after retries"
        STATUS_CANCELLED -> "Cancelled"
        else -> status.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    /**
     * Syncs from the repository first, which may save, then picks one hint in priority order: live
     * jobs, then completed ones, then failures, then an empty scan, then a selection hint.
     */
    fun userNextAction(context: Context): String {
        syncFromRepository(context)
        val jobs = read(context)
        val active = jobs.count { it.status in activeStatuses() }
        val done = jobs.count { it.status == STATUS_COMPLETED }
        val failed = jobs.count { it.status == STATUS_FAILED || it.status == STATUS_FAILED_FINAL }
        return when {
            active > 0 -> "Open Queue Manager to track $active active job${if (active == 1) "" else "s"}."
            done > 0 -> "Open ready summaries and review the AI result."
            failed > 0 -> "Open Queue Manager and retry failed audio."
            V2AudioRepository.audioItems.isEmpty() -> "Tap Scan Audio to find recordings on this device."
            else -> "Select audio in Scanned Audio, then tap Review & Process."
        }
    }

    /**
     * Maps a repository item to a ledger status; in-progress items are split into stages by
     * progress bands, and every status not listed becomes QUEUED.
     */
    private fun mapStatus(status: V2AudioStatus, progress: Int): String = when (status) {
        V2AudioStatus.COMPLETED, V2AudioStatus.LOW_CONFIDENCE_DONE -> STATUS_COMPLETED
        V2AudioStatus.FAILED, V2AudioStatus.REFUNDED -> STATUS_FAILED
        V2AudioStatus.IN_PROGRESS -> when {
            progress < 25 -> STATUS_UPLOADING
            progress < 65 -> STATUS_TRANSCRIBING
            progress < 90 -> STATUS_ANALYZING
            else -> STATUS_CREATING_SUMMARY
        }
        else -> STATUS_QUEUED
    }

    /**
     * Prevents repository UI defaults (NEW / NOT_PROCESSED) from erasing durable ledger states
     * while the user is browsing/selecting new audio.
     */
    private fun shouldPreserveLedgerStatus(ledgerStatus: String, repoStatus: V2AudioStatus): Boolean {
        // Keeps a cancelled row cancelled while the repository shows it as FAILED, the state
        // cancelActive gives the item.
        if (ledgerStatus == STATUS_CANCELLED && repoStatus == V2AudioStatus.FAILED) return true
        val repoIsFreshUi = repoStatus == V2AudioStatus.NEW || repoStatus == V2AudioStatus.NOT_PROCESSED
        if (!repoIsFreshUi) return false
        // Together with the active and retry-wait checks this covers every ledger status except
        // CANCELLED and unknown text, so a NEW or NOT_PROCESSED item leaves almost every row as
        // stored.
        return ledgerStatus in setOf(
            STATUS_QUEUED,
            STATUS_WAITING_NETWORK,
            STATUS_FAILED,
            STATUS_FAILED_FINAL,
            STATUS_COMPLETED
        ) || ledgerStatus.endsWith("RETRY_WAIT") || ledgerStatus in activeStatuses()
    }

    /**
     * Stall thresholds of 2, 6 and 15 minutes since the last heartbeat, and the default worker
     * lock lifetime of 5 minutes.
     */
    private val STALL_MS = 2 * 60_000L
    private val LONG_STALL_MS = 6 * 60_000L
    private val HARD_STALL_MS = 15 * 60_000L
    private val LOCK_TTL_DEFAULT_MS = 5 * 60_000L

    /**
     * Stored rows that hold repository enum names are mapped: FAILED becomes retryable failure and
     * IN_PROGRESS becomes TRANSCRIBING; anything else is kept as is.
     */
    private fun normalizeStatus(status: String): String = when (status) {
        V2AudioStatus.FAILED.name -> STATUS_FAILED
        V2AudioStatus.IN_PROGRESS.name -> STATUS_TRANSCRIBING
        else -> status
    }

    /**
     * Short stage keys stored with each row and mirrored to Room; both failure kinds share
     * "failed", and unknown statuses get "processing".
     */
    private fun stageFor(status: String): String = when (status) {
        STATUS_QUEUED -> "queued"
        STATUS_WAITING_NETWORK -> "waiting_network"
        STATUS_UPLOADING -> "uploading"
        STATUS_UPLOAD_RETRY_WAIT -> "upload_retry_wait"
        STATUS_TRANSCRIBING -> "transcribing"
        STATUS_TRANSCRIPTION_RETRY_WAIT -> "transcription_retry_wait"
        STATUS_ANALYZING -> "analyzing"
        STATUS_AI_RETRY_WAIT -> "ai_retry_wait"
        STATUS_CREATING_SUMMARY -> "summary"
        STATUS_FINALIZING -> "finalizing"
        STATUS_COMPLETED -> "done"
        STATUS_FAILED, STATUS_FAILED_FINAL -> "failed"
        STATUS_CANCELLED -> "cancelled"
        else -> "processing"
    }

    /**
     * Rough ETA from audio length and progress, 0 for any row not live; for a 300-second file at
     * 40% it is 60 remaining percent times 240 per percent over 100, which is 144 seconds.
     */
    private fun estimateEtaSeconds(durationSeconds: Int, status: String, progress: Int): Int {
        if (status !in activeStatuses()) return 0
        // Progress above 95 is treated as 95 so the estimate never drops below the last 5%.
        val safeProgress = progress.coerceIn(0, 95)
        val secondsPerPercent = when {
            durationSeconds <= 0 -> 120
            durationSeconds < 120 -> 90
            durationSeconds < 600 -> 240
            durationSeconds < 1800 -> 600
            else -> 900
        }
        val remainingPercent = 100 - safeProgress
        // The result is floored at 20 seconds, so a file of unknown length at 95% gives 5 times
        // 120 over 100, which is 6, shown as 20.
        return (remainingPercent * secondsPerPercent / 100).coerceAtLeast(20)
    }

    /**
     * Default user text per status; queued rows show their batch place, working stages show
     * progress, and unknown statuses fall back to their readable label with the percentage.
     */
    private fun messageFor(status: String, progress: Int, position: Int, total: Int): String = when (status) {
        STATUS_QUEUED -> "Queued safely — position $position of $total"
        STATUS_WAITING_NETWORK -> "Taking longer than expected — check network or retry"
        STATUS_UPLOADING -> "Uploading securely • $progress%"
        STATUS_UPLOAD_RETRY_WAIT -> "Retry scheduled"
        STATUS_TRANSCRIBING -> "Transcribing audio • $progress%"
        STATUS_TRANSCRIPTION_RETRY_WAIT -> "Retry scheduled"
        STATUS_ANALYZING -> "Analyzing conversation • $progress%"
        STATUS_AI_RETRY_WAIT -> "Retry scheduled"
        STATUS_CREATING_SUMMARY -> "Creating AI summary • $progress%"
        STATUS_FINALIZING -> "Finalizing — verifying result is saved"
        STATUS_COMPLETED -> "Ready — tap to open transcript and AI summary"
        STATUS_FAILED -> "Needs retry — tap Retry from Queue Manager"
        STATUS_FAILED_FINAL -> "Failed after retries — tap Retry when ready"
        STATUS_CANCELLED -> "Cancelled"
        else -> "${stageLabel(status)} • $progress%"
    }

    /**
     * Sort rank: working states and waiting first, then retry waits, then queued, failed,
     * completed, cancelled, and unknown statuses last.
     */
    private fun statusRank(status: String): Int = when (status) {
        STATUS_UPLOADING -> 0
        STATUS_UPLOAD_RETRY_WAIT -> 1
        STATUS_TRANSCRIBING -> 0
        STATUS_TRANSCRIPTION_RETRY_WAIT -> 1
        STATUS_ANALYZING -> 0
        STATUS_AI_RETRY_WAIT -> 1
        STATUS_CREATING_SUMMARY -> 0
        STATUS_FINALIZING -> 0
        STATUS_QUEUED -> 2
        STATUS_WAITING_NETWORK -> 0
        STATUS_FAILED -> 3
        STATUS_FAILED_FINAL -> 3
        STATUS_COMPLETED -> 4
        STATUS_CANCELLED -> 5
        else -> 9
    }

    /**
     * Orders by rank and then by createdAt, oldest first, and returns a new mutable list for the
     * callers that change and save it.
     */
    private fun Collection<ProcessingJobV2>.sorted(): MutableList<ProcessingJobV2> =
        sortedWith(compareBy<ProcessingJobV2> { statusRank(it.status) }.thenBy { it.createdAt }).toMutableList()
}
