package app.telnetia.audio

/**
 * The single entity the audio library knows about. Two flavours of source:
 *
 *  - `MEDIASTORE` — the item came from the device's MediaStore.
 *  - `SAF`       — the item came from a user-picked SAF tree folder.
 */
data class AudioLibraryItem(
    /** Stable, device-local identity of the item. */
    val stableKey: String,

    val displayName: String,
    val uri: String,
    val sourceType: SourceType,
    val mimeType: String?,
    val durationMs: Long,
    val sizeBytes: Long,
    val lastModified: Long,

    val relativePath: String?,

    /** User-friendly label for the source folder. */
    val folderLabel: String?,

    val detectedAt: Long,
    val lastSeenAt: Long,
    val status: Status,

    // Result pointers.
    val existingJobId: Long? = null,
    val existingTranscriptId: Long? = null,
    val existingSummaryId: Long? = null,
    val errorMessage: String? = null,
) {
    /**
     * IGNORED and MISSING count as terminal. NEW, READY and every in-flight status do not.
     */
    val isTerminal: Boolean
        get() = status == Status.COMPLETED || status == Status.FAILED ||
            status == Status.CANCELLED || status == Status.MISSING ||
            status == Status.IGNORED

    /**
     * COMPLETED alone is not enough. A transcript id or a summary id must also be set.
     */
    fun hasResult(): Boolean =
        status == Status.COMPLETED && (existingTranscriptId != null || existingSummaryId != null)

    enum class SourceType { MEDIASTORE, SAF, UNKNOWN }

    /**
     * Names are stored in ledger lines, so renaming one makes older lines fall back to NEW.
     */
    enum class Status {
        NEW, READY, IGNORED, QUEUED, UPLOADING, TRANSCRIBING,
        ANALYZING, COMPLETED, FAILED, CANCELLED, MISSING,
    }

    companion object {
        fun fromLedgerLine(line: String): LedgerEntry? {
            // Pipe-separated: stableKey|sizeBytes|lastModified|status|lastSeenAt
            val parts = line.split('|')
            // Extra fields beyond five are ignored.
            if (parts.size < 5) return null
            // A bad number rejects the whole line. An unknown status only degrades to NEW.
            return LedgerEntry(
                stableKey = parts[0],
                sizeBytes = parts[1].toLongOrNull() ?: return null,
                lastModified = parts[2].toLongOrNull() ?: return null,
                status = runCatching { Status.valueOf(parts[3]) }.getOrNull() ?: Status.NEW,
                lastSeenAt = parts[4].toLongOrNull() ?: return null,
            )
        }
    }

    data class LedgerEntry(
        val stableKey: String,
        val sizeBytes: Long,
        val lastModified: Long,
        val status: Status,
        val lastSeenAt: Long,
    )

    /**
     * Field order must match fromLedgerLine, and no field may contain '|'. Example:
     * "k1|2048|1700|READY|1800".
     */
    fun toLedgerLine(): String = "$stableKey|$sizeBytes|$lastModified|${status.name}|$lastSeenAt"
}
