/*
 * Builds a version 3 database by hand from the current schema without the two queue tables and
 * seeds one transcript row. Room then opens it through MIGRATION_3_4, and the test checks that the
 * row survives, that processing_jobs and queue_events accept and return rows, and that a grouped
 * status count maps into StatusCount. The probe database is only used to read Room's current DDL
 * from sqlite_master and is closed before the v3 file is written.
 */
package app.telnetia.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The database migration check: a version 3 database opens as version 4 through
 * [TelnetiaDatabase.MIGRATION_3_4], keeps its rows, and answers the probe of
 * [QueueMigrationVerifier] (processing_jobs and queue_events readable), its columns matching the
 * entities.
 */
@RunWith(RobolectricTestRunner::class)
class QueueMigrationTest {

    @Test
    fun migrationFrom3To4KeepsRowsAndTheQueueTablesWork() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        // The v3 tables are those of v4 without the two the migration adds.
        val probe = Room.databaseBuilder(ctx, TelnetiaDatabase::class.java, "schema-probe.db").build()
        // Entries whose sql is NULL are SQLite's automatic indexes, which have no DDL to replay,
        // so they are skipped.
        val ddl = probe.openHelper.readableDatabase.query("SELECT name, sql FROM sqlite_master WHERE sql NOT NULL").use { c ->
            buildList {
                while (c.moveToNext()) {
                    val name = c.getString(0)
                    // These tables are made by Room, Android or SQLite themselves and are not
                    // replayed. Names containing the queue table names also drop those tables'
                    // indexes.
                    if (name !in setOf("room_master_table", "android_metadata", "sqlite_sequence") &&
                        !name.contains("processing_jobs") && !name.contains("queue_events")) add(c.getString(1))
                }
            }
        }
        probe.close()
        // Any file from an earlier run is deleted so the database starts empty, and mkdirs creates
        // the databases folder if it is missing.
        val file = ctx.getDatabasePath("migrate-v3.db").apply { parentFile!!.mkdirs(); delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            ddl.sortedBy { if (it.startsWith("CREATE TABLE")) 0 else 1 }.forEach { db.execSQL(it) }
            db.execSQL(
                "INSERT INTO transcripts (source_path, source_name, source_type, duration_seconds, transcript_text, language, credits_charged, created_at, synced) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any>("/a.wav", "a.wav", "v2_scanned_audio", 20, "kept text", "en", 2, 1L, 1),
            )
            // A user_version of 3 is what makes Room run MIGRATION_3_4 when it opens this file.
            db.version = 3
        }

        val db = Room.databaseBuilder(ctx, TelnetiaDatabase::class.java, "migrate-v3.db")
            .addMigrations(TelnetiaDatabase.MIGRATION_3_4).build()
        runBlocking {
            // Room opens the file on this first DAO call, which runs the migration, and reading
            // back the seeded text shows the row was kept.
            assertEquals("kept text", db.transcripts().findLatestForSource("/a.wav", "a.wav")!!.transcriptText)
            // QueueMigrationVerifier's probe, then one job and one event through the new tables.
            assertEquals(0, db.processingJobs().all().size)
            assertEquals(0, db.queueEvents().recent(1).size)
            // The job id "j1" is the jobId of the event inserted next.
            db.processingJobs().upsertAll(listOf(ProcessingJob(id = "j1", name = "a.wav", durationLabel = "0m 20s", credits = 1)))
            // The event is written with raw SQL, so the column names the migration created are
            // used directly.
            db.openHelper.writableDatabase.execSQL(
                "INSERT INTO queue_events (id, jobId, newStatus, eventType, createdAt) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>("e1", "j1", "queued", "enqueued", 5L),
            )
            assertEquals("j1", db.queueEvents().recent(1).single().jobId)
            assertEquals(1, db.processingJobs().all().size)
            // countByStatus's column lands in StatusCount.cnt.
            db.scannedAudio().insertIgnore(ScannedAudio(stableKey = "k1", displayName = "a.wav", originalFileName = "a.wav"))
            // One scanned file has to give one status group whose count lands in cnt as 1.
            assertEquals(1, db.scannedAudio().countByStatus().single().cnt)
        }
        db.close()
    }
}
