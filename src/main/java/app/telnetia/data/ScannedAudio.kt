package app.telnetia.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Persistent metadata for a discovered audio file.
 *
 * - `stableKey`  identity key. Unique.
 * - `status`     lifecycle (see STATUS_*).
 */
@Entity(
    tableName = "scanned_audio",
    indices = [Index("stableKey", unique = true), Index("displayName"), Index("status")]
)
/**
 * discoveredAt and lastSeenAt read the clock when the object is built, so copy() keeps the
 * original times unless they are overridden. The unique stableKey lets insertIgnore act as
 * create-if-missing.
 */
data class ScannedAudio(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val stableKey: String,
    val displayName: String,
    val originalFileName: String,
    val uriString: String? = null,
    val absolutePath: String? = null,
    val mimeType: String? = null,
    val durationMs: Long = 0,
    val sizeBytes: Long = 0,
    /** File last-modified, epoch ms. */
    val dateModified: Long = 0,
    val discoveredAt: Long = System.currentTimeMillis(),
    val lastSeenAt: Long = System.currentTimeMillis(),
    val status: String = STATUS_NEW,
    val processed: Boolean = false,
    /** Link to the transcript once processing produced one (null until then). */
    val transcriptId: Long? = null,
    val category: String? = null,
    val estimatedCredits: Int = 0,
    /** Where it was found: MEDIASTORE / FILE_PICKER / IMPORT. */
    val source: String = SOURCE_MEDIASTORE,
    /**
     * User removed it from the library. The row is soft-deleted (hidden), not hard-deleted.
     * Swept out permanently by [ScannedAudioDao.purgeDeleted].
     */
    val isDeletedByUser: Boolean = false
) {
    /**
     * Statuses are stored as plain text. markMissingIfNotSeen and the status queries match these
     * exact strings, so renaming one strands existing rows.
     */
    companion object {
        const val STATUS_NEW = "NEW"
        const val STATUS_QUEUED = "QUEUED"
        const val STATUS_PROCESSING = "PROCESSING"
        const val STATUS_COMPLETED = "COMPLETED"
        const val STATUS_FAILED = "FAILED"
        const val STATUS_PENDING = "PENDING"
        /** File vanished from the device. */
        const val STATUS_MISSING = "MISSING"

        /**
         * These are also stored as text, so changing a value leaves older rows holding the
         * previous one.
         */
        const val SOURCE_MEDIASTORE = "MEDIASTORE"
        const val SOURCE_FILE_PICKER = "FILE_PICKER"
        const val SOURCE_IMPORT = "IMPORT"
    }
}
