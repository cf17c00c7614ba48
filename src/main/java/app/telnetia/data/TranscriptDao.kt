/*
 * Room DAO for the transcripts table. It has suspend functions for single-row reads and writes,
 * and LiveData queries that Room re-runs and re-emits whenever the table changes. Sorted lists
 * return the newest rows first by created_at.
 */
package app.telnetia.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface TranscriptDao {
    /**
     * Returns the generated row id. With the default ABORT strategy, inserting a duplicate id
     * throws.
     */
    @Insert suspend fun insert(t: Transcript): Long
    @Update suspend fun update(t: Transcript)

    @Query("SELECT * FROM transcripts ORDER BY created_at DESC")
    fun observeAll(): LiveData<List<Transcript>>

    @Query("SELECT * FROM transcripts WHERE id = :id")
    suspend fun get(id: Long): Transcript?

    @Query("SELECT * FROM transcripts WHERE server_id = :serverId LIMIT 1")
    suspend fun getByServerId(serverId: Long): Transcript?

    @Query("SELECT * FROM transcripts WHERE source_path = :sourcePath AND source_name = :sourceName ORDER BY created_at DESC LIMIT 1")
    suspend fun findLatestForSource(sourcePath: String, sourceName: String): Transcript?

    /**
     * Highest backend transcript id stored on this device, null when none is synced. Rows carry no
     * user column: the local database holds the signed-in user's transcripts.
     */
    @Query("SELECT MAX(server_id) FROM transcripts")
    suspend fun latestServerTranscriptId(): Long?

    @Query("""
        SELECT * FROM transcripts
        WHERE transcript_text LIKE '%' || :q || '%'
           OR summary_text    LIKE '%' || :q || '%'
           OR source_name     LIKE '%' || :q || '%'
        ORDER BY created_at DESC LIMIT 200
    """)
    /**
     * q is wrapped in % wildcards, so an empty q matches every row because transcript_text is
     * never null, and results are capped at the newest 200. Any % or _ inside q also acts as a
     * wildcard, and LIKE ignores ASCII case.
     */
    fun search(q: String): LiveData<List<Transcript>>

    /**
     * Deleting an id that does not exist changes nothing and does not throw.
     */
    @Query("DELETE FROM transcripts WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * since is in epoch milliseconds, the same unit as createdAt. For example, now minus
     * 86_400_000 counts the rows created in the last 24 hours.
     */
    @Query("SELECT COUNT(*) FROM transcripts WHERE created_at >= :since")
    suspend fun countSince(since: Long): Int
}
