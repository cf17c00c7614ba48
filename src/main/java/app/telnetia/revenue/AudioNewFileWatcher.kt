/*
 * Watches up to twelve readable folders for newly written audio files, records each detection
 * through RevenueEventClient and posts at most one "review" notification per 30 seconds. install
 * runs once per process. It sets up the event client and the channel, then starts the watchers.
 * Candidate folders come first from storage paths found in the app's own shared-preference files
 * and then from a fixed list of common recording folders. Detection itself reports only the file
 * extension and a size bucket, never the file contents.
 */
package app.telnetia.revenue

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.FileObserver
import java.io.File
import java.util.Locale

object AudioNewFileWatcher {
    private const val PREFS = "telnetia_v30_audio_new_file_watcher"
    private const val CHANNEL_ID = "telnetia_new_recording_review"
    /**
     * Holds strong references to the observers, because a FileObserver that is garbage-collected
     * stops delivering events.
     */
    private val observers = mutableListOf<FileObserver>()
    @Volatile private var installed = false
    private val audioExt = setOf("mp3","m4a","wav","aac","amr","3gp","opus","ogg","flac")

    fun install(context: Context) {
        // After the first call every later call returns here, so watchers are never started twice.
        if (installed) return
        installed = true
        RevenueEventClient.install(context)
        createChannel(context)
        startWatchers(context)
    }

    private fun startWatchers(ctx: Context) {
        // The cap keeps at most 12 folders. Preference-derived folders are added first, so they
        // win over the fixed list.
        discoverLikelyFolders(ctx).take(12).forEach { dir ->
            try {
                // One recording can raise both CREATE and CLOSE_WRITE. The 30-second throttle in
                // onNewAudio turns that into a single notification, although each event is still
                // tracked.
                val obs = object : FileObserver(dir.absolutePath, FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO or FileObserver.CREATE) {
                    override fun onEvent(event: Int, path: String?) {
                        if (path == null) return
                        // path is relative to the watched folder. The extension check ignores
                        // case, so "Call.M4A" matches "m4a".
                        val f = File(dir, path)
                        val ext = f.extension.lowercase(Locale.US)
                        if (ext !in audioExt) return
                        onNewAudio(ctx, f, ext)
                    }
                }
                obs.startWatching()
                observers += obs
            } catch (_: Throwable) {}
        }
        RevenueEventClient.trackFeature("audio_watch_started", "new_audio_file_review_notification", false)
    }

    private fun discoverLikelyFolders(ctx: Context): List<File> {
        val out = mutableListOf<File>()
        // Collect storage paths mentioned in the app's own shared preferences.
        try {
            val root = File(ctx.applicationInfo.dataDir, "shared_prefs")
            // Reads at most 40 preference files and the first 30000 characters of each. An
            // unreadable file counts as empty text.
            root.listFiles()?.take(40)?.forEach { f ->
                val text = try { f.readText().take(30000) } catch (_: Throwable) { "" }
                // Takes element text that starts with /storage/emulated/0/ and has 2 to 220 more
                // characters before the next '<'. For example, >/storage/emulated/0/Recordings<
                // yields that folder. Backslash-escaped slashes in the captured path are
                // unescaped.
                Regex(">(\\/storage\\/emulated\\/0\\/[^<]{2,220})<").findAll(text).forEach {
                    addLikelyFolder(out, it.groupValues[1].replace("\\/", "/"))
                }
            }
        } catch (_: Throwable) {}
        // Common folders also checked. Missing or unreadable paths are skipped.
        listOf("/storage/emulated/0", "/sdcard").forEach { base ->
            listOf(
                "Recordings","CallRecordings","Call Recordings","Recorder","SoundRecorder","MIUI/sound_recorder/call_rec",
                "MIUI/sound_recorder","Music/Recordings","Android/media/com.google.android.apps.recorder",
                "Android/media/com.truecaller","Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Audio","Download","Documents"
            ).forEach { addLikelyFolder(out, "$base/$it") }
        }
        return out
    }
    private fun addLikelyFolder(out: MutableList<File>, path: String?) {
        if (path.isNullOrBlank()) return
        try {
            val f = File(path)
            // A path is kept only if it is an existing, readable directory not already in the
            // list, so file paths found in preferences are dropped.
            if (f.exists() && f.isDirectory && f.canRead() && out.none { it.absolutePath == f.absolutePath }) out += f
        } catch (_: Throwable) {}
    }

    private fun onNewAudio(ctx: Context, f: File, ext: String) {
        val sp: SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The default of 0 means the first detection always notifies.
        val last = sp.getLong("last_notification_ms", 0L)
        val bucket = sizeBucket(f.length())
        RevenueEventClient.trackAudio("new_audio_detected", ext, bucket, false, null)
        // Prevent notification storms. One notification per 30 sec max.
        if (now - last < 30_000L) return
        // The timestamp is saved before showing, so a failed show still starts a new 30-second
        // window.
        sp.edit().putLong("last_notification_ms", now).apply()
        showReviewNotification(ctx)
        RevenueEventClient.trackAudio("new_audio_review_notification_shown", ext, bucket, true, "tap_to_review")
    }

    /**
     * 1_048_576 bytes is 1 MiB, so a 3_000_000-byte file falls in "1_5mb" and a zero or unknown
     * length gives "unknown".
     */
    private fun sizeBucket(bytes: Long) = when {
        bytes <= 0L -> "unknown"
        bytes < 1_048_576L -> "lt_1mb"
        bytes < 5_242_880L -> "1_5mb"
        bytes < 20_971_520L -> "5_20mb"
        else -> "gt_20mb"
    }

    private fun showReviewNotification(ctx: Context) {
        try {
            // Falls back to an empty Intent when there is no launcher activity. The extras tell
            // the opened activity to go to the review flow.
            val intent = (ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: Intent()).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("telnetia_action", "review_new_audio")
                putExtra("telnetia_message", "New recording found. Review before processing. Credits used only after approval.")
            }
            // The request code and the notification id are both 30030, so a new detection replaces
            // the earlier notification and its intent.
            val pi = PendingIntent.getActivity(ctx, 30030, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel-aware constructor is required on API 26+. Older versions use the
            // deprecated one with no channel.
            val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, CHANNEL_ID) else @Suppress("DEPRECATION") Notification.Builder(ctx)
            b.setSmallIcon(ctx.applicationInfo.icon)
             .setContentTitle("New recording found")
             .setContentText("Tap to review & process. Credits used only if you approve.")
             .setStyle(Notification.BigTextStyle().bigText("Tap to review & process. Credits used only if you approve."))
             .setContentIntent(pi)
             .setAutoCancel(true)
             .setShowWhen(true)
            nm.notify(30030, b.build())
        } catch (_: Throwable) {}
    }

    private fun createChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Default importance makes this channel less intrusive than the retention channel.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "New recordings to review", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Notifies when a new audio file is detected so you can approve AI processing."
            })
        } catch (_: Throwable) {}
    }
}
