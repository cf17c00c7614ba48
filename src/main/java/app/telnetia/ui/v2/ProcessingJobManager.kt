/*
 * Keeps an in-memory queue of audio processing jobs and publishes it as a StateFlow of immutable
 * State snapshots. Every change goes through MutableStateFlow.update and Job.copy, so observers
 * always receive whole new values. Jobs are added with enqueue, and start launches the processing
 * service. A job is then claimed with pickNext plus markStarted and advanced with markStage,
 * markProgress and markVerifying. It ends with markCompleted, markFailed or markRecovering, each
 * of which clears activeId. activeId acts as a single-job lock: pickNext returns nothing while it
 * is set, so only one job runs at a time.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object ProcessingJobManager {
    /**
     * Job status values; several share their string with a stage constant, but the two sets are
     * compared separately.
     */
    const val STATUS_QUEUED = "queued"
    const val STATUS_ACTIVE = "active"
    const val STATUS_COMPLETED = "completed"
    const val STATUS_FAILED = "failed"
    const val STATUS_LOW_CONFIDENCE = "low_confidence"
    const val STATUS_REFUNDED = "refunded"
    const val STATUS_CANCELLED = "cancelled"
    const val STATUS_RECOVERING = "recovering"
    /**
     * Stage values shown to the user; normalizeStage maps free-form stage text onto these.
     */
    const val STAGE_QUEUED = "queued"
    const val STAGE_UPLOADING = "uploading"
    const val STAGE_TRANSCRIBING = "transcribing"
    const val STAGE_ANALYZING = "analyzing"
    const val STAGE_SUMMARIZING = "summarizing"
    const val STAGE_VERIFYING = "verifying"
    const val STAGE_RECOVERING = "recovering"
    const val STAGE_PROCESSING = "processing"
    const val STAGE_DONE = "done"
    const val STAGE_FAILED = "failed"
    const val STAGE_REFUNDED = "refunded"
    const val STAGE_CANCELLED = "cancelled"
    const val STAGE_LOW_CONFIDENCE = "low_confidence"

    /**
     * One queued audio item; progress stays within 0..100, and heartbeatAt is refreshed by every
     * mark call that touches the job.
     */
    data class Job(
        val id: String,
        val name: String,
        val durationLabel: String,
        val credits: Int,
        val serverJobId: Long? = null,
        var status: String = STATUS_QUEUED,
        var stage: String = STAGE_QUEUED,
        var progress: Int = 0,
        var etaSec: Int = 0,
        var transcriptId: Long? = null,
        var errorMessage: String? = null,
        var heartbeatAt: Long = System.currentTimeMillis(),
    )

    /**
     * batchStartedAt of 0 means no batch has been enqueued yet; activeId holds the id of the job
     * currently claimed, or null.
     */
    data class State(
        val jobs: List<Job> = emptyList(),
        val activeId: String? = null,
        val batchStartedAt: Long = 0L,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Merges items into the queue by id. Jobs already present keep their status, stage and
     * progress, and the only thing they take from the incoming item is a missing serverJobId.
     */
    fun enqueue(items: List<V2AudioItem>) {
        fun statusFor(v: V2AudioStatus): String =
            when (v) {
                V2AudioStatus.IN_PROGRESS -> STATUS_ACTIVE
                V2AudioStatus.LOW_CONFIDENCE_DONE -> STATUS_LOW_CONFIDENCE
                V2AudioStatus.COMPLETED -> STATUS_COMPLETED
                V2AudioStatus.FAILED -> STATUS_FAILED
                V2AudioStatus.REFUNDED -> STATUS_REFUNDED
                else -> STATUS_QUEUED
            }

        fun stageFor(v: V2AudioStatus): String =
            when (v) {
                V2AudioStatus.IN_PROGRESS -> STAGE_PROCESSING
                V2AudioStatus.LOW_CONFIDENCE_DONE -> STAGE_LOW_CONFIDENCE
                V2AudioStatus.COMPLETED -> STAGE_DONE
                V2AudioStatus.FAILED -> STAGE_FAILED
                V2AudioStatus.REFUNDED -> STAGE_REFUNDED
                else -> STAGE_QUEUED
            }

        /**
         * Incoming progress is clamped to 0..100, and a transcriptId of zero or less is stored as
         * null.
         */
        val mapped = items.map { item ->
            Job(
                id = item.id,
                name = item.name,
                durationLabel = item.durationLabel,
                credits = item.credits,
                serverJobId = item.jobId,
                status = statusFor(item.status),
                stage = stageFor(item.status),
                progress = item.progress.coerceIn(0, 100),
                transcriptId = item.transcriptId?.takeIf { it > 0 },
            )
        }
        _state.update { st ->
            val existing = st.jobs.associateBy { it.id }
            val added = mapped.filterNot { existing.containsKey(it.id) }
            val merged = (st.jobs + added).map { job ->
                val incoming = mapped.firstOrNull { it.id == job.id }
                // For example, an existing job "a" with no serverJobId and an incoming "a" with
                // jobId 42 becomes "a" with 42, still in its old status.
                if (incoming != null && incoming.serverJobId != null && job.serverJobId == null) {
                    job.copy(serverJobId = incoming.serverJobId)
                } else {
                    job
                }
            }
            // The batch start time is stamped only by the first enqueue; later calls keep it.
            st.copy(jobs = merged, batchStartedAt = if (st.batchStartedAt == 0L) System.currentTimeMillis() else st.batchStartedAt)
        }
    }

    /**
     * On Android O and later a foreground service start is required; any failure is logged and
     * swallowed, so callers get no signal.
     */
    fun start(context: Context) {
        try {
            val intent = Intent(context, TelnetiaProcessingService::class.java)
                .setAction("app.telnetia.action.PROCESS_START")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (t: Throwable) {
            Log.w("ProcJobMgr", "start service failed: ${t.message}")
        }
    }

    /**
     * Returns nothing while a job holds activeId; otherwise it returns the first queued or
     * recovering job in list order, so recovering jobs are retried in place.
     */
    fun pickNext(): Job? {
        val st = _state.value
        if (st.activeId != null) return null
        return st.jobs.firstOrNull { it.status == STATUS_QUEUED || it.status == STATUS_RECOVERING }
    }

    /**
     * Claims the job by setting activeId and clears any error left from an earlier recovery
     * attempt.
     */
    fun markStarted(id: String) {
        _state.update { st ->
            st.copy(
                jobs = st.jobs.map { job ->
                    if (job.id == id) {
                        job.copy(
                            status = STATUS_ACTIVE,
                            stage = STAGE_UPLOADING,
                            errorMessage = null,
                            heartbeatAt = System.currentTimeMillis(),
                        )
                    } else {
                        job
                    }
                },
                activeId = id
            )
        }
    }

    /**
     * An unknown id leaves every job unchanged; the stage text is normalized first.
     */
    fun markStage(id: String, stage: String) {
        _state.update { st ->
            st.copy(
                jobs = st.jobs.map { job ->
                    if (job.id == id) {
                        job.copy(stage = normalizeStage(stage), heartbeatAt = System.currentTimeMillis())
                    } else {
                        job
                    }
                }
            )
        }
    }

    /**
     * Progress is capped at 99 so that only markCompleted can show 100; a negative ETA becomes 0.
     */
    fun markProgress(id: String, pct: Int, etaSec: Int) {
        _state.update { st ->
            st.copy(
                jobs = st.jobs.map { job ->
                    if (job.id == id) {
                        job.copy(
                            progress = pct.coerceIn(0, 99),
                            etaSec = etaSec.coerceAtLeast(0),
                            heartbeatAt = System.currentTimeMillis(),
                        )
                    } else {
                        job
                    }
                }
            )
        }
    }

    /**
     * Progress is pulled into 96..99, so 40 becomes 96 and 98 stays 98. activeId is left set.
     */
    fun markVerifying(id: String) {
        _state.update { st ->
            st.copy(
                jobs = st.jobs.map { job ->
                    if (job.id == id) {
                        job.copy(
                            status = STATUS_ACTIVE,
                            stage = STAGE_VERIFYING,
                            progress = job.progress.coerceAtLeast(96).coerceAtMost(99),
                            heartbeatAt = System.currentTimeMillis(),
                        )
                    } else {
                        job
                    }
                }
            )
        }
    }

    /**
     * Progress is pulled into 70..99, and the reason is cut to 180 characters. Because activeId is
     * cleared, pickNext can hand this job out again.
     */
    fun markRecovering(id: String, reason: String) {
        _state.update { st ->
            st.copy(
                jobs = st.jobs.map { job ->
                    if (job.id == id) {
                        job.copy(
                            status = STATUS_RECOVERING,
                            stage = STAGE_RECOVERING,
                            progress = job.progress.coerceAtLeast(70).coerceAtMost(99),
                            errorMessage = reason.take(180),
                            heartbeatAt = System.currentTimeMillis(),
                        )
                    } else {
                        job
                    }
                },
                activeId = null
            )
        }
    }

    /**
     * A transcript id of zero or less turns completion into a failure, so a job only reaches
     * completed with a positive id.
     */
    fun markCompleted(id: String, transcriptId: Long) {
        if (transcriptId <= 0L) {
            markFailed(id, "Completion blocked: transcript was not verified.")
            return
        }
        _state.update { st ->
            st.copy(
                jobs = st.jobs.map { job ->
                    if (job.id == id) {
                        job.copy(
                            status = STATUS_COMPLETED,
                            stage = STAGE_DONE,
                            progress = 100,
                            etaSec = 0,
                            transcriptId = transcriptId,
                            errorMessage = null,
                            heartbeatAt = System.currentTimeMillis(),
                        )
                    } else {
                        job
                    }
                },
                activeId = null
            )
        }
    }

    /**
     * Progress is kept as it was, so overallProgress still counts the work done on a failed or
     * refunded job.
     */
    fun markFailed(id: String, reason: String, refunded: Boolean = false) {
        _state.update { st ->
            st.copy(
                jobs = st.jobs.map { job ->
                    if (job.id == id) {
                        job.copy(
                            status = if (refunded) STATUS_REFUNDED else STATUS_FAILED,
                            stage = if (refunded) STAGE_REFUNDED else STAGE_FAILED,
                            etaSec = 0,
                            errorMessage = reason.take(180),
                            heartbeatAt = System.currentTimeMillis(),
                        )
                    } else {
                        job
                    }
                },
                activeId = null
            )
        }
    }

    /**
     * Only queued, active and recovering jobs are cancelled; completed, failed, refunded and
     * low-confidence jobs keep their status.
     */
    fun cancelAll() {
        _state.update { st ->
            st.copy(
                jobs = st.jobs.map { job ->
                    if (job.status == STATUS_QUEUED || job.status == STATUS_ACTIVE || job.status == STATUS_RECOVERING) {
                        job.copy(status = STATUS_CANCELLED, stage = STAGE_CANCELLED, etaSec = 0)
                    } else {
                        job
                    }
                },
                activeId = null
            )
        }
    }

    /**
     * True while a job is claimed or any job is still waiting to be picked, whether queued or
     * recovering.
     */
    fun hasAnyActive(): Boolean {
        val st = _state.value
        return st.activeId != null || st.jobs.any { it.status == STATUS_QUEUED || it.status == STATUS_RECOVERING }
    }

    /**
     * Averages per-job progress with integer division. Completed jobs count 100, while queued and
     * low-confidence jobs count 0. For example, one completed job, one active job at 50 and one
     * queued job give 150/3 = 50.
     */
    fun overallProgress(): Int {
        val st = _state.value
        if (st.jobs.isEmpty()) return 0
        val total = st.jobs.sumOf { job ->
            when (job.status) {
                STATUS_COMPLETED -> 100
                STATUS_ACTIVE -> job.progress.coerceIn(0, 99)
                STATUS_RECOVERING -> job.progress.coerceIn(0, 99)
                STATUS_FAILED, STATUS_REFUNDED, STATUS_CANCELLED -> job.progress.coerceIn(0, 100)
                else -> 0
            }
        }
        return (total / st.jobs.size).coerceIn(0, 100)
    }

    /**
     * While a job is claimed, done+1 is shown as its position, for example "2/3 · name ·
     * transcribing · 40%" with the name cut to 28 characters.
     */
    fun currentStatusLine(): String {
        val st = _state.value
        val done = st.jobs.count { it.status == STATUS_COMPLETED }
        val total = st.jobs.size
        val active = st.jobs.firstOrNull { it.id == st.activeId }
        return if (active != null) {
            "${done + 1}/${total} · ${active.name.take(28)} · ${active.stage} · ${active.progress}%"
        } else if (total == 0) {
            "No active jobs"
        } else {
            "${done}/${total} · waiting"
        }
    }

    /**
     * Matching is by substring in this order, so "upload_failed" becomes uploading. Completion
     * words map to verifying rather than done, leaving done to markCompleted.
     */
    private fun normalizeStage(raw: String): String {
        val s = raw.lowercase().trim()
        return when {
            s.isBlank() -> STAGE_PROCESSING
            s.contains("upload") -> STAGE_UPLOADING
            s.contains("transcrib") -> STAGE_TRANSCRIBING
            s.contains("analy") -> STAGE_ANALYZING
            s.contains("summary") || s.contains("summar") -> STAGE_SUMMARIZING
            s.contains("verify") || s.contains("validat") -> STAGE_VERIFYING
            s.contains("recover") || s.contains("retry") -> STAGE_RECOVERING
            s.contains("refund") -> STAGE_REFUNDED
            s.contains("fail") || s.contains("error") -> STAGE_FAILED
            s.contains("complete") || s.contains("done") || s.contains("success") -> STAGE_VERIFYING
            else -> s
        }
    }
}
