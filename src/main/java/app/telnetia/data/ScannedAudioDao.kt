package app.telnetia.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ScannedAudioDao {

    /**
     * Atomic "create if missing" — IGNORE relies on the UNIQUE stableKey index. Returns the new
     * rowid, or -1 if a row with this key already exists (caller then uses [touchLastSeen] /
     * looks up the existing row's id).
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(audio: ScannedAudio): Long

    @Update
    suspend fun update(audio: ScannedAudio)

    /**
     * The unique stableKey index already allows at most one match.
     */
    @Query("SELECT * FROM scanned_audio WHERE stableKey = :key LIMIT 1")
    suspend fun findByKey(key: String): ScannedAudio?

    @Query("SELECT * FROM scanned_audio WHERE id = :id")
    suspend fun findById(id: Long): ScannedAudio?

    @Query("UPDATE scanned_audio SET lastSeenAt = :now WHERE stableKey = :key")
    suspend fun touchLastSeen(key: String, now: Long = System.currentTimeMillis())

    /**
     * COALESCE keeps the stored transcriptId when null is passed, so this never clears the link.
     * processed defaults to false, so callers that omit it reset the flag.
     */
    @Query("UPDATE scanned_audio SET status = :newStatus, processed = :processed, transcriptId = COALESCE(:transcriptId, transcriptId) WHERE id = :id")
    suspend fun updateProcessingStatus(id: Long, newStatus: String, processed: Boolean = false, transcriptId: Long? = null)

    /**
     * There is no isDeletedByUser filter here, so soft-deleted rows still appear.
     */
    @Query("SELECT * FROM scanned_audio WHERE status = :status ORDER BY dateModified DESC")
    fun observeByStatus(status: String): LiveData<List<ScannedAudio>>

    @Query("SELECT * FROM scanned_audio WHERE isDeletedByUser = 0 ORDER BY dateModified DESC")
    suspend fun listAllActive(): List<ScannedAudio>

    @Query("SELECT * FROM scanned_audio WHERE isDeletedByUser = 0 ORDER BY dateModified DESC")
    fun observeAllActive(): LiveData<List<ScannedAudio>>

    @Query("SELECT COUNT(*) FROM scanned_audio WHERE isDeletedByUser = 0")
    suspend fun totalActive(): Int

    /**
     * This counts soft-deleted rows too, unlike totalActive. Statuses with no rows are absent from
     * the result.
     */
    @Query("SELECT status, COUNT(*) AS count FROM scanned_audio GROUP BY status")
    suspend fun countByStatus(): List<StatusCount>

    @Query("SELECT * FROM scanned_audio WHERE status = :status")
    suspend fun getByStatus(status: String): List<ScannedAudio>

    /** Soft delete: hide from the library, keep the row. */
    @Query("UPDATE scanned_audio SET isDeletedByUser = 1 WHERE id = :id")
    suspend fun softDelete(id: Long)

    @Query("DELETE FROM scanned_audio WHERE id = :id")
    suspend fun hardDelete(id: Long)

    /** Permanently sweep soft-deleted rows. */
    @Query("DELETE FROM scanned_audio WHERE isDeletedByUser = 1")
    suspend fun purgeDeleted()

    /**
     * Discovery sync: any row not seen since [cutoff] that isn't Completed / Queued / Processing /
     * already-Missing becomes MISSING. Returns the number of rows demoted.
     */
    @Query(
        "UPDATE scanned_audio SET status = :missingStatus " +
            "WHERE lastSeenAt < :cutoff " +
            "AND status NOT IN (:completed, :processing, :queued, :missingStatus)"
    )
    /**
     * The comparison is strict, so a row whose lastSeenAt equals cutoff survives. NEW, PENDING and
     * FAILED rows can be demoted, and soft-deleted rows are not excluded.
     */
    suspend fun markMissingIfNotSeen(
        cutoff: Long,
        missingStatus: String = ScannedAudio.STATUS_MISSING,
        completed: String = ScannedAudio.STATUS_COMPLETED,
        processing: String = ScannedAudio.STATUS_PROCESSING,
        queued: String = ScannedAudio.STATUS_QUEUED
    ): Int
}
