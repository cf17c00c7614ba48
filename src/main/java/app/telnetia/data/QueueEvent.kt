package app.telnetia.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Append-only audit trail for queue-state transitions.
 *
 * Each row captures ONE event for a [ProcessingJob].
 */
@Entity(
    tableName = "queue_events",
    foreignKeys = [
        ForeignKey(
            entity = ProcessingJob::class,
            parentColumns = ["id"],
            childColumns = ["jobId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index("jobId"),
        Index("createdAt"),
    ],
)
/**
 * jobId must match an existing processing_jobs row when inserted, and deleting that job deletes
 * its events. The indices serve lookups by job and by time.
 */
data class QueueEvent(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    /** [ProcessingJob.id] this event belongs to. */
    val jobId: String,
    /** Audio id when known. */
    val audioId: String? = null,
    val oldStatus: String? = null,
    val newStatus: String,
    /** Free-form event type discriminator. */
    val eventType: String,
    /** Human-readable note. */
    val message: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
