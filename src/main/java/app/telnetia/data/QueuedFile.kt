package app.telnetia.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A file waiting (or retrying) to be processed. One row per file.
 * - `source`     where the entry came from (default auto_watch)
 * - `status`     queue lifecycle (default pending)
 * - `attempts`   failures so far.
 * - `nextRetryAt` epoch ms when the row becomes eligible again (0 = anytime).
 */
@Entity(
    tableName = "queued_files",
    indices = [Index("filePath", unique = true), Index("status")]
)
/**
 * The unique filePath index allows one row per path, so inserting an existing path hits that
 * constraint. status holds lowercase strings, unlike the uppercase ScannedAudio.STATUS_* values.
 */
data class QueuedFile(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val filePath: String,
    val fileName: String,
    val fileSize: Long,
    val source: String = "auto_watch",
    val status: String = "pending",
    val attempts: Int = 0,
    val lastError: String? = null,
    val addedAt: Long = System.currentTimeMillis(),
    /** Epoch ms after which the row is eligible for reprocessing. 0 = anytime. */
    val nextRetryAt: Long = 0
)
