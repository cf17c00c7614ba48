package app.telnetia.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat

/**
 * All notification channel definitions for Telnetia.
 *
 * Channels are created once per app launch (idempotent by Android OS).
 */
object TelnetiaNotificationChannels {

    // ── Channel IDs — never change these after first release ───────
    const val PROCESSING   = "telnetia_processing"    // progress/state
    const val RESULTS      = "telnetia_results"        // completion
    const val AUDIO_LIBRARY = "telnetia_audio_library" // detection
    const val WALLET       = "telnetia_wallet"         // credits
    const val ERRORS       = "telnetia_errors"         // failures

    /** All channel IDs. */
    fun all(): List<String> = listOf(PROCESSING, RESULTS, AUDIO_LIBRARY, WALLET, ERRORS)

    /**
     * Creates all Telnetia notification channels.
     * Safe to call multiple times — Android ignores duplicate creation calls
     * for channels that already exist.
     */
    fun ensureCreated(context: Context) {
        // Channels do not exist below API 26. There, each builder's setPriority decides how
        // intrusive a notification is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
            // If the service is unavailable, no channel is created and no error is raised.
            as? NotificationManager ?: return

        // ── Processing (LOW importance: no sound, no heads-up) ──────
        nm.createNotificationChannel(
            NotificationChannel(
                PROCESSING,
                "Telnetia Processing",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                // Re-creating an existing channel can refresh its name and description.
                // Importance, vibration and badge then belong to the user and are not reset.
                description = "Upload, transcription, and AI analysis progress"
                // No badge for transient progress. Completion and errors badge on their own
                // channels.
                setShowBadge(false)
                enableVibration(false)
            }
        )

        // ── Results (DEFAULT importance: sound but no heads-up) ──────
        nm.createNotificationChannel(
            NotificationChannel(
                RESULTS,
                "Telnetia Results",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Transcripts and AI summaries are ready"
                setShowBadge(true)
            }
        )

        // ── Audio Library detection (DEFAULT importance) ─────────────
        nm.createNotificationChannel(
            NotificationChannel(
                AUDIO_LIBRARY,
                "Smart Audio Library",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "New audio files detected on this device"
                setShowBadge(true)
            }
        )

        // ── Wallet / Credits (DEFAULT importance) ─────────────────────
        nm.createNotificationChannel(
            NotificationChannel(
                WALLET,
                "Wallet & Credits",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Credit purchases, balance updates, payment status"
                setShowBadge(true)
            }
        )

        // ── Errors / needs attention (DEFAULT importance) ─────────────
        nm.createNotificationChannel(
            NotificationChannel(
                ERRORS,
                "Telnetia Attention",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Issues that need your attention to resolve"
                setShowBadge(true)
            }
        )
    }

    /**
     * Returns false only when the channel exists and its importance is IMPORTANCE_NONE.
     */
    fun isChannelEnabled(context: Context, channelId: String): Boolean {
        // Before API 26 no channel can be turned off, so every id counts as enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        val nm = NotificationManagerCompat.from(context)
        val ch = nm.getNotificationChannel(channelId) ?: return true  // missing channel counts as enabled
        // Only IMPORTANCE_NONE counts as off. A channel the user lowered to MIN or LOW still
        // returns true.
        return ch.importance != NotificationManager.IMPORTANCE_NONE
    }
}
