package app.telnetia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProcessingJobDao {
    @Query("SELECT * FROM processing_jobs WHERE id = :id")
    suspend fun get(id: String): ProcessingJob?

    @Query("SELECT * FROM processing_jobs ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<ProcessingJob>>

    @Query("SELECT * FROM processing_jobs WHERE id = :id")
    fun observeById(id: String): Flow<ProcessingJob?>

    /**
     * Oldest job first by createdAt; 'recovering' rows count as pending too. Returns null when
     * nothing is pending.
     */
    @Query(
        "SELECT * FROM processing_jobs " +
            "WHERE status IN ('queued','uploading','processing','recovering') " +
            "ORDER BY createdAt ASC LIMIT 1",
    )
    suspend fun nextPending(): ProcessingJob?

    @Query("SELECT * FROM processing_jobs ORDER BY createdAt ASC")
    suspend fun all(): List<ProcessingJob>

    /**
     * INSERT IGNORE semantics: only the rows whose PK isn't already
     * present are inserted, so a previously-persisted local row never
     * gets clobbered. Use [upsertAll] when the caller actively wants to
     * overwrite an existing row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllIgnore(jobs: List<ProcessingJob>): List<Long>

    /** Inserts the rows, overwriting any existing row with the same id. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(jobs: List<ProcessingJob>)

    /**
     * The caller chooses the status. progress, etaSec and heartbeatAt are kept.
     */
    @Query(
        "UPDATE processing_jobs " +
            "SET status = :status, stage = :stage, errorMessage = :reason, updatedAt = :ts " +
            "WHERE id = :id",
    )
    suspend fun markFailedRaw(
        id: String,
        status: String,
        stage: String,
        reason: String?,
        ts: Long,
    )

    @Query(
        "UPDATE processing_jobs " +
            "SET status = 'completed', stage = 'done', progress = 100, " +
            "transcriptId = :transcriptId, updatedAt = :ts, heartbeatAt = :ts " +
            "WHERE id = :id",
    )
    suspend fun markCompleted(
        id: String,
        transcriptId: Long,
        ts: Long,
    )

    @Query(
        "UPDATE processing_jobs " +
            "SET progress = :progress, etaSec = :etaSec, updatedAt = :ts, heartbeatAt = :ts " +
            "WHERE id = :id",
    )
    suspend fun markProgress(
        id: String,
        progress: Int,
        etaSec: Int,
        ts: Long,
    )

    /**
     * Resets in-flight rows (uploading / processing) to queued so they
     * can be claimed again. Also refreshes [ProcessingJob.heartbeatAt]
     * alongside [ProcessingJob.updatedAt].
     */
    @Query(
        "UPDATE processing_jobs " +
            "SET status = 'queued', updatedAt = :ts, heartbeatAt = :ts " +
            "WHERE status IN ('uploading', 'processing')",
    )
    /**
     * Only 'uploading' and 'processing' rows are reset. 'recovering' rows keep their status, and
     * stage, progress and attempts are left as they are.
     */
    suspend fun resetOrphanedActiveToQueued(ts: Long)

    /**
     * Refreshes updatedAt only, not heartbeatAt.
     */
    @Query("UPDATE processing_jobs SET stage = :stage, updatedAt = :ts WHERE id = :id")
    suspend fun markStage(
        id: String,
        stage: String,
        ts: Long,
    )

    /**
     * Each call adds one to attempts, so a job reset and started again counts two attempts. Status
     * becomes 'processing' while stage starts at 'uploading'.
     */
    @Query("UPDATE processing_jobs SET status = 'processing', progress = 0, stage = 'uploading', attempts = attempts + 1, updatedAt = :ts, heartbeatAt = :ts WHERE id = :id")
    suspend fun markStarted(
        id: String,
        ts: Long,
    )

    /**
     * Status is already 'completed' here, so nextPending no longer returns the row while it is at
     * progress 99.
     */
    @Query("UPDATE processing_jobs SET status = 'completed', stage = 'verifying', progress = 99, updatedAt = :ts WHERE id = :id")
    suspend fun markVerifying(
        id: String,
        ts: Long,
    )

    /**
     * The row stays in the pending set of nextPending and cancelAllActive. heartbeatAt is not
     * refreshed.
     */
    @Query("UPDATE processing_jobs SET status = 'recovering', stage = 'reconnecting', errorMessage = :reason, updatedAt = :ts WHERE id = :id")
    suspend fun markRecovering(
        id: String,
        reason: String?,
        ts: Long,
    )

    /**
     * Deletes rows of any status, including active ones. Their queue_events rows go with them
     * through the cascading foreign key.
     */
    @Query("DELETE FROM processing_jobs WHERE updatedAt < :cutoff")
    suspend fun pruneOlderThan(cutoff: Long)

    /**
     * Rows already 'completed', 'cancelled' or in any failed status are not touched.
     */
    @Query(
        "UPDATE processing_jobs " +
            "SET status = 'cancelled', stage = 'cancelled', " +
            "errorMessage = 'Cancelled by user', updatedAt = :ts " +
            "WHERE status IN ('queued','uploading','processing','recovering')",
    )
    suspend fun cancelAllActive(ts: Long)

    /**
     * One-shot fill for a row whose [ProcessingJob.serverJobId] is NULL.
     * Only applies while [serverJobId] is still NULL, so an already
     * assigned id is never overwritten.
     */
    @Query(
        "UPDATE processing_jobs " +
            "SET serverJobId = :serverJobId, updatedAt = :ts " +
            "WHERE id = :id AND serverJobId IS NULL",
    )
    suspend fun fillServerJobIdIfMissing(
        id: String,
        serverJobId: Long,
        ts: Long,
    )
}
