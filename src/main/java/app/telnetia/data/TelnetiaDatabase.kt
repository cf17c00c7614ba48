package app.telnetia.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising the version requires a matching Migration. Only 3→4 is registered, so with no fallback
 * configured, Room fails to open older databases.
 */
@Database(
    entities = [Transcript::class, ObservedFile::class, QueueItem::class, ScannedAudio::class, ProcessingJob::class, QueueEvent::class],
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
         * Volatile so a thread that skips the lock still sees the instance another thread
         * published.
         */
        @Volatile private var INSTANCE: TelnetiaDatabase? = null

        // Migration to v4: adds the processing_jobs and queue_events tables with their indices.
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Columns, types and nullability must match the ProcessingJob entity exactly, or
                // Room's schema check fails when the database opens after migrating.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `processing_jobs` (
                        `id` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `duration_label` TEXT NOT NULL,
                        `credits` INTEGER NOT NULL,
                        `server_job_id` INTEGER,
                        `status` TEXT NOT NULL,
                        `stage` TEXT NOT NULL,
                        `progress` INTEGER NOT NULL,
                        `eta_sec` INTEGER NOT NULL,
                        `transcript_id` INTEGER,
                        `error_message` TEXT,
                        `attempts` INTEGER NOT NULL,
                        `batch_id` TEXT,
                        `created_at` INTEGER NOT NULL,
                        `updated_at` INTEGER NOT NULL,
                        `heartbeat_at` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent())
                // Index names follow Room's index_<table>_<column> pattern and must match the
                // entity's declared indices for validation to pass.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_processing_jobs_status` ON `processing_jobs` (`status`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_processing_jobs_updated_at` ON `processing_jobs` (`updated_at`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_processing_jobs_batch_id` ON `processing_jobs` (`batch_id`)")
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `queue_events` (
                        `id` TEXT NOT NULL,
                        `job_id` TEXT NOT NULL,
                        `audio_id` TEXT,
                        `old_status` TEXT,
                        `new_status` TEXT NOT NULL,
                        `event_type` TEXT NOT NULL,
                        `message` TEXT,
                        `created_at` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_queue_events_job_id` ON `queue_events` (`job_id`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_queue_events_created_at` ON `queue_events` (`created_at`)")
            }
        }

        /**
         * Double-checked locking ensures only one builder runs per process; the application
         * context keeps the instance from holding on to an Activity.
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
