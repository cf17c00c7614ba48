/*
 * Looks for audio files in a fixed list of shared-storage folders and raises one notification when
 * any file is seen for the first time. onStartJob runs the work on a plain thread. scanForNewAudio
 * walks each folder through collectAudio and isAudio, then keys each hit with audioKey and records
 * it in SharedPreferences, so later runs count only files not yet keyed. showNotification opens
 * the review screen with that count.
 */
package app.telnetia.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Build
import android.os.Environment
import app.telnetia.funnel.V32FunnelTracker
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class V32AudioWatchJobService : JobService() {
    /**
     * Returning true tells JobScheduler the work continues on the new thread; jobFinished in the
     * finally block, with no reschedule, ends it whether the scan succeeded or threw.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        Thread {
            try {
                val found = scanForNewAudio()
                if (found > 0) {
                    V32FunnelTracker.track("audio_watch_new_audio_found", mapOf("count" to found), "AudioWatch", javaClass.name)
                    showNotification(found)
                } else {
                    V32FunnelTracker.track("audio_watch_scan_completed", mapOf("count" to 0), "AudioWatch", javaClass.name)
                }
            } catch (t: Throwable) {
                V32FunnelTracker.track("audio_watch_scan_failed", mapOf("safe" to true), "AudioWatch", javaClass.name)
            } finally {
                jobFinished(params, false)
            }
        }.start()
        return true
    }

    /**
     * Returning true asks JobScheduler to reschedule a job that was stopped before it finished.
     */
    override fun onStopJob(params: JobParameters?): Boolean = true

    @Throws(NoSuchAlgorithmException::class)
    private fun scanForNewAudio(): Int {
        // Each seen file is stored here as a boolean under its audioKey, and these entries persist
        // between runs.
        val prefs = getSharedPreferences("telnetia_v32_audio_watch", MODE_PRIVATE)
        var found = 0
        var scanned = 0
        for (dir in candidateDirs()) {
            if (!dir.exists() || !dir.isDirectory) continue
            val files = mutableListOf<File>()
            collectAudio(dir, 3, files)
            for (f in files) {
                // The check comes before the increment, so at most 301 files are examined per run;
                // the break leaves only the current folder, but each later folder then breaks at
                // its first file.
                if (scanned > 300) break
                scanned++
                val key = audioKey(f)
                if (!prefs.getBoolean(key, false)) {
                    // The file is marked before it is counted, so it is not reported again; a new
                    // size or modification time gives a new key, and the file counts again.
                    prefs.edit().putBoolean(key, true).apply()
                    found++
                }
            }
        }
        // Caps the reported count, so 150 new files report 99.
        return found.coerceAtMost(99)
    }

    /**
     * A depth of 3 covers the folder and three levels of subfolders. Each candidate folder gets a
     * fresh list, so the 120-file cap applies per folder.
     */
    private fun collectAudio(dir: File, depth: Int, out: MutableList<File>) {
        if (depth < 0 || out.size >= 120) return
        // listFiles can return null for a folder that cannot be read, and such a folder is
        // skipped.
        val kids = runCatching { dir.listFiles() }.getOrNull() ?: return
        for (k in kids) {
            if (out.size >= 120) return
            if (k.isFile && isAudio(k)) out.add(k)
            else if (k.isDirectory) collectAudio(k, depth - 1, out)
        }
    }

    private fun candidateDirs(): List<File> {
        val root = Environment.getExternalStorageDirectory()
        return listOf(
            File(root, "Recordings"),
            File(root, "CallRecordings"),
            File(root, "Call Recordings"),
            File(root, "Recorder"),
            File(root, "MIUI/sound_recorder"),
            File(root, "MIUI/sound_recorder/call_rec"),
            File(root, "Music/Recordings"),
            File(root, "Sounds"),
            File(root, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Audio"),
        )
    }

    private fun isAudio(file: File): Boolean {
        val name = file.name.lowercase()
        return name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".aac") ||
                name.endsWith(".wav") || name.endsWith(".amr") || name.endsWith(".ogg") ||
                name.endsWith(".opus")
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun audioKey(file: File): String {
        // Path, size and modification time together identify one version of a file; the first 32
        // hex characters of its SHA-256 digest give a fixed-length key.
        val raw = "${file.absolutePath}|${file.length()}|${file.lastModified()}"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    private fun showNotification(count: Int) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel("telnetia_audio_watch", "Telnetia Recording Alerts", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val intent = Intent(this, V32NewRecordingReviewActivity::class.java).apply {
            putExtra("count", count)
        }
        val pi = PendingIntent.getActivity(
            this,
            320032,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, "telnetia_audio_watch")
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
            .setSmallIcon(if (applicationInfo.icon != 0) applicationInfo.icon else android.R.drawable.ic_dialog_info)
            .setContentTitle("New recording found")
            .setContentText("Review before AI processing. Credits used only after approval.")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // Reusing one notification id replaces any earlier alert instead of stacking them.
        nm.notify(320032, notification)
    }
}
