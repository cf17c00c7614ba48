/*
 * Defines the Room database that holds transcripts, queue items, scanned audio, processing jobs
 * and queue events, and hands out one shared instance per process through get. Callers reach each
 * table through the DAO accessors on that instance. The schema is at version 4, and a version-3
 * file on disk is upgraded by MIGRATION_3_4, which creates the two tables that version 4 adds.
 */
package app.telnetia.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Only the 3→4 migration is registered and no destructive fallback is set, so Room refuses to open
 * a stored database at any other older version.
 */
@Database(
    entities = [Transcript::class, QueueItem::class, ScannedAudio::class, ProcessingJob::class, QueueEvent::class],
    version = 4,
    exportSchema = false
)
abstract class TelnetiaDatabase : RoomDatabase() {
    abstract fun transcripts(): TranscriptDao
    abstract fun observed(): ObservedFileDao
    abstract fun queue(): QueueDao
    abstract fun scannedAudio(): ScannedAudioDao
    abstract fun processingJobs(): ProcessingJobDao
    abstract fun queueEvents(): QueueEventDao

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to threads that read it
         * outside the lock in get.
         */
        @Volatile private var INSTANCE: TelnetiaDatabase? = null

        // Migration to v4: adds the processing_jobs and queue_events tables with their indices.
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These column names, types and NOT NULL flags must match what Room derives from
                // the ProcessingJob entity, because Room checks the migrated schema against the
                // entities when it opens the database and throws on any mismatch.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `processing_jobs` (
                        `id` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `durationLabel` TEXT NOT NULL,
                        `credits` INTEGER NOT NULL,
                        `serverJobId` INTEGER,
                        `status` TEXT NOT NULL,
                        `stage` TEXT NOT NULL,
                        `progress` INTEGER NOT NULL,
                        `etaSec` INTEGER NOT NULL,
                        `transcriptId` INTEGER,
                        `errorMessage` TEXT,
                        `attempts` INTEGER NOT NULL,
                        `batchId` TEXT,
                        `createdAt` INTEGER NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        `heartbeatAt` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent())
                // Index names follow Room's index_<table>_<column> pattern so that they match the
                // indices Room expects from the entity definitions.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_processing_jobs_status` ON `processing_jobs` (`status`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_processing_jobs_updatedAt` ON `processing_jobs` (`updatedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_processing_jobs_batchId` ON `processing_jobs` (`batchId`)")
                // ON DELETE CASCADE removes a job's events when its processing_jobs row is
                // deleted, so every event row points at an existing job.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `queue_events` (
                        `id` TEXT NOT NULL,
                        `jobId` TEXT NOT NULL,
                        `audioId` TEXT,
                        `oldStatus` TEXT,
                        `newStatus` TEXT NOT NULL,
                        `eventType` TEXT NOT NULL,
                        `message` TEXT,
                        `createdAt` INTEGER NOT NULL,
                        PRIMARY KEY(`id`),
                        FOREIGN KEY(`jobId`) REFERENCES `processing_jobs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_queue_events_jobId` ON `queue_events` (`jobId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_queue_events_createdAt` ON `queue_events` (`createdAt`)")
            }
        }

        /**
         * The first null check returns the cached instance without locking, and the second one
         * inside synchronized stops two threads that both saw null from building two databases.
         * The builder uses applicationContext so the singleton holds no Activity.
         */
        fun get(context: Context): TelnetiaDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    TelnetiaDatabase::class.java,
                    "telnetia.db"
                ).addMigrations(MIGRATION_3_4).build().also { INSTANCE = it }
            }
    }
}
