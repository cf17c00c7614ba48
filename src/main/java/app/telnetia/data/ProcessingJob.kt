package app.telnetia.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A persistent, user-visible job in the upload/processing queue.
 *
 * Progress is tracked as [progress] plus an [etaSec] estimate.
 */
@Entity(tableName = "processing_jobs", indices = [Index("status"), Index("updatedAt"), Index("batchId")])
data class ProcessingJob(
    @PrimaryKey
    val id: String,
    val name: String,
    val durationLabel: String,
    val credits: Int,
    val serverJobId: Long? = null,
    val status: String = "queued",
    val stage: String = "queued",
    val progress: Int = 0,
    /** Estimated seconds remaining. */
    val etaSec: Int = 0,
    val transcriptId: Long? = null,
    val errorMessage: String? = null,
    val attempts: Int = 0,
    /** Grouping id for job batches. */
    val batchId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val heartbeatAt: Long = System.currentTimeMillis(),
)
