/*
 * Runs one background worker at a time that drains the audio processing queue held in
 * ProcessingJobLedgerV2. start adds the selected items to the ledger, claims the running flag and
 * launches processLoop on an IO coroutine. The loop marks stalled jobs, picks the next runnable
 * item from the ledger or from the selection, and processes it under a ledger lock with a retry or
 * final-failure decision. The ledger, the V2AudioRepository lists and the running flag are shared
 * state. The loop exits when nothing is runnable, and it then syncs the ledger, saves the
 * repository and clears the flag.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.util.Log
import app.telnetia.ui.util.NotificationScheduler
import app.telnetia.wallet.WalletRefresher
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object TelnetiaBackgroundAudioProcessor {
    private const val TAG = "TelnetiaQueue"
    /**
     * Set by compareAndSet in start and cleared only in the coroutine's finally block, so at most
     * one processing coroutine runs at a time.
     */
    private val running = AtomicBoolean(false)
    /**
     * The SupervisorJob keeps the scope usable after a launched coroutine fails, so a later start
     * can launch again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Holds the exception's simple class name and message after a failure. It is cleared on each
     * successful start and on cancellation.
     */
    @Volatile var lastError: String? = null
        private set
    @Volatile var lastStartedAtMs: Long = 0L
        private set
    val isRunning: Boolean get() = running.get()

    /**
     * Returns true only when this call launched the worker. A call made while the worker runs
     * still enqueues the selection and syncs the ledger, so the running loop can pick up those
     * items, but it returns false.
     */
    fun start(context: Context): Boolean {
        val appContext = context.applicationContext
        val selected = V2AudioRepository.selectedItems()
        // Enqueueing happens before the running check, so selected items reach the ledger even
        // when no new worker starts.
        if (selected.isNotEmpty()) ProcessingJobLedgerV2.enqueue(appContext, selected)
        if (!running.compareAndSet(false, true)) {
            ProcessingJobLedgerV2.syncFromRepository(appContext)
            Log.d(TAG, "already running")
            return false
        }
        lastStartedAtMs = System.currentTimeMillis()
        lastError = null
        scope.launch {
            try {
                // A scheduling failure is swallowed so it cannot stop processLoop.
                runCatching { NotificationScheduler.schedulePeriodic(appContext) }
                processLoop(appContext)
            } catch (c: CancellationException) {
                lastError = null
                Log.w(TAG, "processing coroutine cancelled")
            } catch (t: Throwable) {
                lastError = "${t.javaClass.simpleName}: ${t.message.orEmpty()}"
                Log.e(TAG, "background processing failed", t)
            } finally {
                // Each step is wrapped separately so a failing sync still lets the save and the
                // flag reset run.
                runCatching { ProcessingJobLedgerV2.syncFromRepository(appContext) }
                // Kapanışta ledger'ı senkronla ve repository'yi disk cache'e kaydet.
                runCatching { V2AudioInboxDiskCache.safeSaveRepository(appContext, "v40g_processor_finally") }
                // Cleared last, so a start that arrives during the final sync or save returns
                // false.
                running.set(false)
            }
        }
        return true
    }

    /**
     * Returns as soon as no runnable item is found. Stalled jobs are re-marked before every pick
     * so jobs whose locks have lapsed can become eligible again.
     */
    private suspend fun processLoop(context: Context) {
        // önce takılı kalmış job'ları işaretle
        ProcessingJobLedgerV2.markStalledJobs(context)
        // sıradaki çalıştırılabilir job'u al, kuyruk bitene kadar işle
        var next = nextRunnableItem(context) ?: return
        processOneWithRetry(context, next)
        while (true) {
            // her job sonrası repository'yi disk cache'e kaydet
            runCatching { V2AudioInboxDiskCache.safeSaveRepository(context, "v40g_after_job") }
            // This short pause between jobs is also a suspension point where cancellation of the
            // scope takes effect.
            delay(120)
            ProcessingJobLedgerV2.markStalledJobs(context)
            next = nextRunnableItem(context) ?: return
            processOneWithRetry(context, next)
        }
    }

    /**
     * job'u ledger'dan al -> repository'de yoksa job'dan yeniden oluştur.
     * retryAt gelmiş / bekleyen nextRetryAt yoksa çalıştırılabilir döner.
     * Ledger'da uygun job yoksa seçili item'lardan bekleyen ilki kuyruğa alınır.
     */
    private fun nextRunnableItem(context: Context): V2AudioItem? {
        val now = System.currentTimeMillis()
        // Takes the first matching job in ledger order. A job with a nonblank lockedBy and an
        // unexpired lock is skipped whoever holds it. A wait-state job with nextRetryAt = now - 1
        // is picked, but one with nextRetryAt = now + 5000 is not.
        val job = ProcessingJobLedgerV2.read(context).firstOrNull { j ->
            val lockHeldByOther = !j.lockedBy.isNullOrBlank() && j.lockExpiresAt > now
            if (lockHeldByOther) return@firstOrNull false
            when (j.status) {
                "QUEUED" -> true
                "WAITING_NETWORK", "TRANSCRIPTION_RETRY_WAIT", "AI_RETRY_WAIT", "UPLOAD_RETRY_WAIT" -> j.nextRetryAt <= 0L || j.nextRetryAt <= now
                else -> false
            }
        }

        // When the ledger has nothing runnable, the first selected item in QUEUED, NOT_PROCESSED
        // or NEW status is enqueued and reset, so the selection still drains.
        if (job == null) {
            val fallback = V2AudioRepository.selectedItems().firstOrNull {
                it.status == V2AudioStatus.QUEUED || it.status == V2AudioStatus.NOT_PROCESSED || it.status == V2AudioStatus.NEW
            } ?: return null
            ProcessingJobLedgerV2.enqueue(context, listOf(fallback))
            fallback.status = V2AudioStatus.QUEUED
            fallback.progress = 0
            fallback.lastError = null
            return fallback
        }

        val existing = V2AudioRepository.audioItems.firstOrNull { it.id == job.id }
        val item = existing ?: resurrectJob(job)
        // Completed items keep their status. Other items restart as QUEUED with the job's progress
        // clamped, so a stored 120 becomes 95 and -3 becomes 0, and a resumed job never shows 100.
        if (item.status != V2AudioStatus.COMPLETED && item.status != V2AudioStatus.LOW_CONFIDENCE_DONE) {
            item.status = V2AudioStatus.QUEUED
            item.progress = job.progress.coerceIn(0, 95)
            item.lastError = null
        }
        V2AudioRepository.selectedIds.add(item.id)
        return item
    }

    /** ledger'daki job repository'de yoksa minimal item yeniden kur. */
    private fun resurrectJob(job: ProcessingJobV2): V2AudioItem {
        val uri = contentUriFor(job)
        val item = V2AudioItem(
            id = job.id,
            name = job.name,
            path = job.path.ifBlank { uri ?: job.id },
            timeLabel = job.timeLabel,
            durationLabel = job.durationLabel,
            durationSeconds = job.durationSeconds,
            sizeLabel = job.sizeLabel,
            credits = job.credits,
            status = V2AudioStatus.QUEUED,
            progress = job.progress.coerceIn(0, 95),
            transcriptId = job.transcriptId,
            serverTranscriptId = job.transcriptId,
            contentUri = uri,
            lastError = job.errorMessage,
        )
        V2AudioRepository.audioItems.removeAll { it.id == item.id }
        V2AudioRepository.audioItems.add(item)
        V2AudioRepository.selectedIds.add(item.id)
        return item
    }

    private fun contentUriFor(job: ProcessingJobV2): String? = when {
        job.id.startsWith("content://") -> job.id
        job.path.startsWith("content://") -> job.path
        job.id.startsWith("audio:") -> job.id.removePrefix("audio:").toLongOrNull()?.let { "content://media/external/audio/media/$it" }
        else -> null
    }

    private suspend fun processOneWithRetry(context: Context, item: V2AudioItem) {
        // cihaz-içi lock — başka bir worker bu job'u işliyorsa atla.
        val lockOwner = "bgproc-${android.os.Process.myPid()}-${Thread.currentThread().id}"
        if (!ProcessingJobLedgerV2.tryAcquireLock(context, item.id, lockOwner)) {
            Log.i(TAG, "job ${item.id} locked by another worker — skipping")
            return
        }
        try {
            processOneWithRetryLocked(context, item, lockOwner)
        } finally {
            ProcessingJobLedgerV2.releaseLock(context, item.id, lockOwner)
        }
    }

    private suspend fun processOneWithRetryLocked(context: Context, item: V2AudioItem, lockOwner: String) {
        val currentJob = ProcessingJobLedgerV2.read(context).firstOrNull { it.id == item.id }
        // The limit is the largest of the three values. For example, if the job stores 2,
        // maxAttemptsFor returns 3 and MIN_ATTEMPTS is 4, the limit is 4. A missing job
        // contributes 0.
        val maxAttempts = maxOf(currentJob?.maxAttempts ?: 0, maxOf(ProcessingReliability360.maxAttemptsFor(item), ProcessingReliability360.MIN_ATTEMPTS))
        val attempt = (currentJob?.attempts ?: 0).coerceAtLeast(0)
        // A job that has already used every attempt fails finally without running again.
        if (attempt >= maxAttempts) {
            markFinalFailureAndContinue(context, item, "Retry limit reached safely. Tap Retry when ready.")
            return
        }
        // cancel check — iptal edildiyse ya da bittiyse işleme
        val liveJob = ProcessingJobLedgerV2.read(context).firstOrNull { it.id == item.id }
        if (liveJob?.status == "CANCELLED" || liveJob?.status == "COMPLETED" || liveJob?.status == "FAILED_FINAL") {
            Log.i(TAG, "job ${item.id} no longer runnable: ${liveJob?.status}")
            return
        }

        item.status = V2AudioStatus.IN_PROGRESS
        item.progress = 8
        item.lastError = null
        ProcessingJobLedgerV2.updateFromItem(context, item)

        // heartbeat — uzun çalışmada lock expiry dolmasın
        ProcessingJobLedgerV2.heartbeat(context, item.id, lockOwner)
        val result = V2AudioRepository.runSingleJob(context, item) { _, progress ->
            item.status = V2AudioStatus.IN_PROGRESS
            // Progress stays within 1..95 while running. Only an Ok result sets 100.
            item.progress = progress.coerceIn(1, 95)
            ProcessingJobLedgerV2.updateFromItem(context, item)
            ProcessingJobLedgerV2.heartbeat(context, item.id, lockOwner)
        }

        when (result) {
            is V2AudioRepository.V2ProcessResult.Ok -> {
                item.status = V2AudioStatus.COMPLETED
                item.progress = 100
                item.lastError = null
                ProcessingJobLedgerV2.updateFromItem(context, item)
                V2AudioRepository.lastProcessedIds.add(item.id)
                V2AudioRepository.activeItemId = item.id
                // Removed from the selection so the fallback in nextRunnableItem will not pick the
                // item again.
                V2AudioRepository.selectedIds.remove(item.id)
                runCatching { WalletRefresher.nudgeFastPoll("job_completed") }
                // başarılı job sonrası repository'yi hemen disk cache'e yaz.
                runCatching { V2AudioInboxDiskCache.safeSaveRepository(context, "v40g_job_completed") }
                Log.d(TAG, "job completed ${item.id} transcript=${result.transcriptId}")
            }
            is V2AudioRepository.V2ProcessResult.Failed -> {
                item.status = V2AudioStatus.FAILED
                item.lastError = result.safeMessage
                // hata sonrası job'u ledger'dan tekrar oku
                val afterJob = ProcessingJobLedgerV2.read(context).firstOrNull { it.id == item.id } ?: liveJob
                val decision = afterJob?.let { ProcessingReliability360.decideRetry(it, result.errorCode, result.safeMessage, attempt + 1) }
                // attempt + 1 counts this run. With attempt 2 and a limit of 3, 3 < 3 is false, so
                // even a retryable error ends in final failure.
                if (decision?.retryable == true && attempt + 1 < maxAttempts) {
                    // The decision's delay wins. backoffMs is used only when that delay is null.
                    val wait = decision?.delayMs ?: backoffMs(attempt + 1)
                    ProcessingJobLedgerV2.markRetryWait(context, item.id, result.errorCode, decision?.hint ?: result.safeMessage, attempt + 1, wait)
                    runCatching { V2AudioInboxDiskCache.safeSaveRepository(context, "v40g_retry_wait") }
                    Log.w(TAG, "job retry scheduled ${item.id}: ${result.errorCode} in ${wait}ms")
                } else {
                    val friendly = decision?.hint ?: ProcessingReliability360.safeHint(result.errorCode, result.safeMessage)
                    markFinalFailureAndContinue(context, item, friendly)
                    Log.w(TAG, "job failed ${item.id}: ${result.errorCode} $friendly")
                }
            }
        }
    }

    /**
     * Also drops the item from the selection, so the fallback cannot re-queue it in the same run.
     */
    private fun markFinalFailureAndContinue(context: Context, item: V2AudioItem, message: String) {
        item.status = V2AudioStatus.FAILED
        item.lastError = message
        ProcessingJobLedgerV2.markFailed(context, item.id, message, true)
        V2AudioRepository.selectedIds.remove(item.id)
        runCatching { V2AudioInboxDiskCache.safeSaveRepository(context, "v40g_job_failed_continue") }
    }

    /**
     * Attempts 1, 2 and 3 wait 15, 45 and 90 seconds. Any other value, including 0, waits 120
     * seconds.
     */
    private fun backoffMs(attempt: Int): Long = when (attempt) {
        1 -> 15_000L
        2 -> 45_000L
        3 -> 90_000L
        else -> 120_000L
    }
}
