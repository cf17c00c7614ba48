/*
 * Room entity for one row of the transcripts table, with snake_case column names set through
 * ColumnInfo that TranscriptDao's SQL refers to. The defaults let a caller build a row from only
 * the source fields and the text.
 */
package app.telnetia.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "transcripts")
data class Transcript(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,   // local DB id
    // Server-side id, kept apart from the local `id`.
    @ColumnInfo(name = "server_id") val serverId: Long? = null,
    @ColumnInfo(name = "source_path") val sourcePath: String,
    @ColumnInfo(name = "source_name") val sourceName: String,
    @ColumnInfo(name = "source_type") val sourceType: String,
    @ColumnInfo(name = "duration_seconds") val durationSeconds: Int = 0,
    @ColumnInfo(name = "transcript_text") val transcriptText: String,
    @ColumnInfo(name = "summary_text") val summaryText: String? = null,
    val language: String = "unknown",
    @ColumnInfo(name = "credits_charged") val creditsCharged: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    val synced: Boolean = false
)
