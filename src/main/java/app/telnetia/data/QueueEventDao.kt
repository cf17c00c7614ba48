package app.telnetia.data

import androidx.room.Dao
import androidx.room.Query

/** Reads the queue's audit trail (`queue_events`); QueueMigrationVerifier probes the table through it. */
@Dao
interface QueueEventDao {
    /** The latest [limit] events, newest first. */
    @Query("SELECT * FROM queue_events ORDER BY createdAt DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<QueueEvent>
}
