/*
 * Uploads queued audio files to the transcription API and saves each result as a local transcript.
 * doWork takes pending rows one at a time and marks each one uploading. It then copies the row's
 * source into a cache file with stageItemForUpload, posts that file as a multipart request and
 * either stores a Transcript or records the error with a delay from computeBackoff. Staging
 * exceptions, thrown upload errors and 402 responses end the run with a retry, while other HTTP
 * errors mark the row failed and let the loop continue.
 */
package app.telnetia.watcher

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import app.telnetia.TelnetiaApplication
import app.telnetia.api.ApiClient
import app.telnetia.data.QueuedFile
import app.telnetia.data.Transcript
import app.telnetia.util.NotificationHelper
import app.telnetia.util.SilentCatch

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Drains the pending queue one file at a time:
 *  - Each successful upload deletes the queue row + caches the transcript.
 *  - Each failure increments attempts and schedules a tiered backoff.
 *  - When no credits remain, we bail out and let the queue persist; the user
 *    sees a "No credits remaining" notification.
 *
 * It no-ops on its own when the queue is empty.
 */
class UploadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as TelnetiaApplication
        // Without a token nothing can be sent, so the run ends as a success and leaves the queue
        // untouched.
        val token = app.prefs.authToken ?: return Result.success()
        val queueDao = app.database.queue()
        var processed = 0

        while (true) {
            val next = queueDao.nextPending() ?: break
            // This update and every failure update below build from the same next.attempts, so
            // each pass raises the stored count by exactly one.
            queueDao.update(next.copy(status = "uploading", attempts = next.attempts + 1))

            val staged = try {
                stageItemForUpload(next)
            } catch (e: Exception) {
                // The backoff is computed from the count before the increment; with next.attempts
                // = 1 the row waits 60_000 ms.
                queueDao.update(next.copy(
                    status = "failed",
                    attempts = next.attempts + 1,
                    lastError = (e.message ?: "stage").take(200),
                    nextRetryAt = System.currentTimeMillis() + computeBackoff(next.attempts)
                ))
                return Result.retry()
            }
            // stageItemForUpload returns null only for a missing, unopenable, unreadable or
            // zero-byte source, so deleting the row is final.
            if (staged == null) {
                // Source vanished (file deleted, permission revoked, etc.). Drop the row.
                queueDao.delete(next.id)
                continue
            }

            try {
                // The staged file is streamed under the form field "audio", with the row's
                // original name and a generic audio media type.
                val body = MultipartBody.Part.createFormData(
                    "audio", next.fileName, staged.asRequestBody("audio/*".toMediaTypeOrNull())
                )
                val plain = "text/plain".toMediaTypeOrNull()
                // After the file part come four text parts: the row's source, its original path, a
                // fixed "0", and "1" or "0" from the summary preference.
                val resp = ApiClient.api.transcribe(
                    ApiClient.authHeader(token),
                    body,
                    next.source.toRequestBody(plain),
                    next.filePath.toRequestBody(plain),
                    "0".toRequestBody(plain),
                    (if (app.prefs.summaryEnabled) "1" else "0").toRequestBody(plain)
                )
                val data = resp.body()
                // A 2xx response still needs a body with ok set; a successful response with ok
                // false falls through to the generic error branch.
                if (resp.isSuccessful && data != null && data.ok) {
                    val row = Transcript(
                        serverId = data.transcriptId,
                        sourcePath = next.filePath,
                        sourceName = next.fileName,
                        sourceType = next.source,
                        durationSeconds = data.durationSeconds,
                        transcriptText = data.transcript,
                        summaryText = data.summary,
                        language = data.language,
                        creditsCharged = data.creditsCharged
                    )
                    // The id returned by insert is copied into row so that both notifications
                    // point at the stored transcript.
                    val id = app.database.transcripts().insert(row)
                    queueDao.delete(next.id)
                    // Notification 1: transcription finished.
                    NotificationHelper.transcribed(applicationContext, row.copy(id = id))
                    // Notification 2: summary generated. Skipped if there is no summary.
                    if (!data.summary.isNullOrBlank()) {
                        NotificationHelper.summaryReady(applicationContext, row.copy(id = id))
                    }
                    processed++
                    refreshWatcherNotification(app)
                } else if (resp.code() == 402) {
                    // On this path attempts and nextRetryAt keep their earlier values, and
                    // lastError becomes the fixed marker "no_credits".
                    queueDao.update(next.copy(status = "failed", lastError = "no_credits"))
                    // The no-credits notice is posted under the fixed id 9999, so a repeat
                    // replaces it instead of stacking.
                    val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.notify(9999, NotificationHelper.watcherNoCredits(applicationContext))
                    return Result.retry()
                } else {
                    // The whole error body is read as one string, and only its first 200
                    // characters are stored.
                    val msg = resp.errorBody()?.string() ?: "HTTP ${resp.code()}"
                    val backoff = computeBackoff(next.attempts)
                    queueDao.update(next.copy(
                        status = "failed",
                        attempts = next.attempts + 1,
                        lastError = msg.take(200),
                        nextRetryAt = System.currentTimeMillis() + backoff
                    ))
                    // Unlike the exception paths, this branch does not return, so the loop goes on
                    // to the next pending row.
                    NotificationHelper.uploadFailed(applicationContext, next.fileName, "Will retry")
                }
            } catch (e: Exception) {
                Log.e(TAG, "upload error", e)
                val backoff = computeBackoff(next.attempts)
                queueDao.update(next.copy(
                    status = "failed",
                    attempts = next.attempts + 1,
                    lastError = (e.message ?: "network").take(200),
                    nextRetryAt = System.currentTimeMillis() + backoff
                ))
                // Returning from inside try still runs the finally block, so the staged copy is
                // deleted before the worker exits.
                return Result.retry()
            } finally {
                // Always drop the transient stage copy, whether the upload succeeded or failed.
                try { staged.delete() } catch (e: Exception) { SilentCatch.record(e) }
            }
        }

        Log.i(TAG, "processed $processed files")
        return Result.success()
    }

    /**
     * Copy the queue row's source bytes into a transient cache file so OkHttp
     * can stream a concrete file. Returns null if the source is gone or empty.
     */
    private fun stageItemForUpload(item: QueuedFile): File? {
        // mkdirs also succeeds when the directory already exists, so repeated runs reuse the same
        // stage folder.
        val outDir = File(applicationContext.cacheDir, "upload_stage").apply { mkdirs() }
        // Slashes and CR/LF, then any character outside letters, digits, dot, underscore, space
        // and hyphen, become "_". The result is cut to 160 characters, so "a/b:c.mp3" becomes
        // "a_b_c.mp3". An empty or all-blank name falls back to, for example, "audio_7.m4a".
        val safeName = item.fileName
            .replace(Regex("[\\/\r\n]"), "_")
            .replace(Regex("[^A-Za-z0-9._ -]"), "_")
            .take(160)
            .ifBlank { "audio_${item.id}.m4a" }
        // The q<id>_ prefix keeps two rows with the same file name from writing to the same stage
        // file.
        val out = File(outDir, "q${item.id}_$safeName")
        try {
            val input: java.io.InputStream = if (item.filePath.startsWith("content://")) {
                val uri = Uri.parse(item.filePath)
                applicationContext.contentResolver.openInputStream(uri) ?: return null
            } else {
                val src = File(item.filePath)
                if (!src.exists()) return null
                src.inputStream()
            }
            // The use blocks close both streams even when copyTo throws.
            input.use { i -> FileOutputStream(out).use { o -> i.copyTo(o, DEFAULT_COPY_BUFFER_SIZE) } }
            // A zero-byte copy is treated like a missing source, and its empty stage file is
            // removed.
            if (out.length() == 0L) { out.delete(); return null }
            return out
        } catch (se: SecurityException) {
            Log.w(TAG, "permission lost on ${item.filePath}", se)
            return null
        } catch (e: Exception) {
            Log.e(TAG, "stage failed for ${item.filePath}", e)
            try { out.delete() } catch (de: Exception) { SilentCatch.record(de) }
            // FileNotFoundException also means the source is gone. Any other exception is rethrown
            // to doWork, which marks the row failed and schedules a retry.
            if (e is FileNotFoundException) return null
            throw e
        }
    }

    private suspend fun refreshWatcherNotification(app: TelnetiaApplication) {
        try {
            // This Calendar is set to local midnight today, so countSince counts the transcripts
            // saved since then.
            val cal = java.util.Calendar.getInstance().apply {
                set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
            }
            val today = app.database.transcripts().countSince(cal.timeInMillis)
            val folders = app.prefs.watchedFolders.size
            val n = NotificationHelper.watcherIdle(applicationContext, folders, today)
            val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NotificationHelper.watcherNotificationId(), n)
        } catch (e: Exception) { Log.e(TAG, "refresh notif failed", e) }
    }

    /**
     * With attempts = 3 the branch below gives 5 * 60_000 = 300_000 ms.
     */
    private fun computeBackoff(attempts: Int): Long {
        // Attempts 0-1 -> 1 min, 2-4 -> 5 min, 5-9 -> 30 min, 10+ -> 2h
        return when {
            attempts < 2  -> 60_000L
            attempts < 5  -> 5 * 60_000L
            attempts < 10 -> 30 * 60_000L
            else          -> 2 * 60 * 60_000L
        }
    }

    companion object {
        private const val TAG = "UploadWorker"
        /**
         * A 256 KiB buffer is used when copying the source into the stage file.
         */
        private const val DEFAULT_COPY_BUFFER_SIZE = 256 * 1024
    }
}
