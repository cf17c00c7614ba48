package app.telnetia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

/**
 * The upload queue (`queued_files`) as [UploadWorker][app.telnetia.watcher.UploadWorker] drains it:
 * take the next due row, rewrite it after each attempt, delete it once uploaded or gone.
 * [WatcherService][app.telnetia.watcher.WatcherService] fills it.
 */
@Dao
interface QueueDao {
    /** -1 when the path is already queued (filePath is unique): a file is queued once. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(item: QueuedFile): Long

    /** Rows not uploaded yet, whatever their state. */
    @Query("SELECT COUNT(*) FROM queued_files")
    suspend fun count(): Int

    /**
     * Oldest row first among those waiting ('pending') or failed and due again ([QueuedFile.nextRetryAt]
     * passed); null when nothing is due. 'uploading' rows are in flight and never handed out twice.
     */
    @Query(
        "SELECT * FROM queued_files WHERE status IN ('pending', 'failed') AND nextRetryAt <= :now " +
            "ORDER BY addedAt ASC, id ASC LIMIT 1",
    )
    suspend fun nextPending(now: Long = System.currentTimeMillis()): QueuedFile?

    @Update
    suspend fun update(item: QueuedFile)

    @Query("DELETE FROM queued_files WHERE id = :id")
    suspend fun delete(id: Long)
}
