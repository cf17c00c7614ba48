package app.telnetia.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * Builds the PendingIntents attached to Telnetia notifications.
 * Each factory tries several candidate Activity classes in priority
 * order. If none of them resolves, it falls back to the package's
 * launch intent, or to a plain launcher intent when there is none.
 */
object NotificationActionRouter {

    private const val TAG = "TelnetiaNotifRouter"

    // Candidate class names — first that resolves wins.
    private const val MAIN_V2 = "app.telnetia.ui.v2.MainV2Activity"
    private const val MAIN = "app.telnetia.MainActivity"
    private const val SCANNED_INBOX_V725 = "app.telnetia.ui.v2.ScannedAudioInboxV725Activity"
    private const val AI_SUMMARY_V2 = "app.telnetia.ui.v2.AiSummaryV2Activity"
    private const val TRANSCRIPT_PLAYER_V2 = "app.telnetia.ui.v2.TranscriptPlayerV2Activity"
    private const val PROCESSING_QUEUE_V2 = "app.telnetia.ui.v2.ProcessingQueueV2Activity"
    private const val PLAN_PICKER = "app.telnetia.payments.PlanPickerActivity"
    private const val PAYWALL = "app.telnetia.ui.PaywallActivity"
    private const val AUDIO_SCAN_PERM = "app.telnetia.ui.v2.AudioScanPermissionV2Activity"

    /** Resolve `targets` in order; first class found wins. */
    private fun launchIntent(
        ctx: Context,
        targets: List<String>,
        extras: Map<String, Any?> = emptyMap(),
    ): Intent {
        for (fqn in targets) {
            // Only ClassNotFoundException is caught, so any other error thrown while loading or
            // initializing a candidate class reaches the caller instead of moving on to the next
            // name.
            val cls = try { Class.forName(fqn) } catch (_: ClassNotFoundException) { null }
            if (cls != null) {
                return Intent(ctx, cls).apply {
                    // CLEAR_TOP with SINGLE_TOP hands the intent to an existing instance of the
                    // target at the top of the task rather than stacking a copy. NEW_TASK is
                    // needed to start an Activity from outside one, as a notification does.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    // Only String, Int, Long and Boolean keep their type. Any other value is
                    // stored as its toString(), so a Double 1.5 arrives as the String "1.5".
                    extras.forEach { (k, v) ->
                        when (v) {
                            is String -> putExtra(k, v)
                            is Int -> putExtra(k, v)
                            is Long -> putExtra(k, v)
                            is Boolean -> putExtra(k, v)
                            // A key mapped to null adds no extra at all, so the receiver sees the
                            // key as absent rather than null.
                            null -> Unit
                            else -> putExtra(k, v.toString())
                        }
                    }
                }
            }
            Log.d(TAG, "target not found, trying next: $fqn")
        }
        Log.w(TAG, "no targets resolved from ${targets.joinToString()}; falling back to package")
        // This fallback drops every extra and the CLEAR_TOP/SINGLE_TOP flags. Callers that set
        // data afterwards still set it on whichever intent is returned here.
        return ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
    }

    /**
     * FLAG_IMMUTABLE stops the sender's receiver from filling in fields. FLAG_UPDATE_CURRENT makes
     * a repeat call with an equal intent and request code reuse the existing PendingIntent but
     * replace its extras.
     */
    fun piFlags(): Int =
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    // ----- Action factories ----------------------------------------

    fun openMain(ctx: Context): PendingIntent {
        val intent = launchIntent(ctx, listOf(MAIN_V2, MAIN))
        // The fixed request code 1000 means each call returns the same PendingIntent, refreshed by
        // UPDATE_CURRENT.
        return PendingIntent.getActivity(ctx, 1000, intent, piFlags())
    }

    fun reviewNewAudio(ctx: Context): PendingIntent {
        val intent = launchIntent(
            ctx,
            listOf(SCANNED_INBOX_V725, MAIN_V2, MAIN),
            mapOf("focus_filter" to "new", "from_notification" to true),
        )
        return PendingIntent.getActivity(ctx, 1001, intent, piFlags())
    }

    fun viewSummary(ctx: Context, transcriptId: Long?, callId: String? = null): PendingIntent {
        val extras: MutableMap<String, Any?> = mutableMapOf("from_notification" to true)
        transcriptId?.let { extras["transcript_id"] = it }
        callId?.let { extras["call_id"] = it }
        val intent = launchIntent(ctx, listOf(AI_SUMMARY_V2, MAIN_V2, MAIN), extras)
        intent.data = Uri.parse("telnetia-notif://summary/$transcriptId/$callId")
        // Request code is 1002 plus the id's hashCode remainder. Id 42 gives 1044. Kotlin's %
        // keeps the sign, so -5 gives 997, and a null id gives 1002. Ids that agree mod 1000 share
        // a code. Extras are not part of a PendingIntent's identity, so the data set above keeps
        // such PendingIntents apart.
        return PendingIntent.getActivity(ctx, 1002 + (transcriptId?.hashCode() ?: 0) % 1000, intent, piFlags())
    }

    fun viewTranscript(ctx: Context, transcriptId: Long?, audioId: String? = null): PendingIntent {
        val extras: MutableMap<String, Any?> = mutableMapOf("from_notification" to true)
        transcriptId?.let { extras["transcript_id"] = it }
        audioId?.let { extras["audio_id"] = it }
        val intent = launchIntent(ctx, listOf(TRANSCRIPT_PLAYER_V2, MAIN_V2, MAIN), extras)
        intent.data = Uri.parse("telnetia-notif://transcript/$transcriptId/$audioId")
        // Id 42 gives 1003 + 42 = 1045, the same code as viewSummary with id 43. Their different
        // data URIs still keep the two PendingIntents distinct.
        return PendingIntent.getActivity(ctx, 1003 + (transcriptId?.hashCode() ?: 0) % 1000, intent, piFlags())
    }

    fun retryJob(ctx: Context, jobId: Long?): PendingIntent {
        val extras: MutableMap<String, Any?> = mutableMapOf(
            "from_notification" to true,
            "focus_retry" to true,
        )
        jobId?.let { extras["job_id"] = it }
        // retryJob and viewQueue target the same Activity. Only focus_retry and the retry/queue
        // data URI tell their intents apart.
        val intent = launchIntent(ctx, listOf(PROCESSING_QUEUE_V2, MAIN_V2, MAIN), extras)
        intent.data = Uri.parse("telnetia-notif://retry/$jobId")
        // Job 5 gives 1009 here and 1012 in viewQueue. A null job gives 1004, whose URI ends in
        // /null.
        return PendingIntent.getActivity(ctx, 1004 + (jobId?.hashCode() ?: 0) % 1000, intent, piFlags())
    }

    fun addCredits(ctx: Context): PendingIntent {
        // The candidate list tries two payment screens before the main screens. The extras reach
        // only whichever of them resolves, since the package fallback carries none.
        val intent = launchIntent(
            ctx,
            listOf(PLAN_PICKER, PAYWALL, MAIN_V2, MAIN),
            mapOf(
                "from_notification" to true,
                "retry_payment" to true,
                "source" to "notification_add_credits",
            ),
        )
        // The code is fixed and so are the extras, so every call yields the same PendingIntent.
        return PendingIntent.getActivity(ctx, 1005, intent, piFlags())
    }

    fun reconnectAccess(ctx: Context): PendingIntent {
        val intent = launchIntent(
            ctx,
            listOf(AUDIO_SCAN_PERM, MAIN_V2, MAIN),
            mapOf("from_notification" to true),
        )
        return PendingIntent.getActivity(ctx, 1006, intent, piFlags())
    }

    fun viewQueue(ctx: Context, jobId: Long? = null): PendingIntent {
        val extras: MutableMap<String, Any?> = mutableMapOf("from_notification" to true)
        jobId?.let { extras["job_id"] = it }
        val intent = launchIntent(ctx, listOf(PROCESSING_QUEUE_V2, MAIN_V2, MAIN), extras)
        intent.data = Uri.parse("telnetia-notif://queue/$jobId")
        return PendingIntent.getActivity(ctx, 1007 + (jobId?.hashCode() ?: 0) % 1000, intent, piFlags())
    }

    /** Ignore is a dismiss-only action — no Activity opened. */
    fun ignoreBroadcast(ctx: Context, notificationId: Int): PendingIntent {
        // setPackage limits delivery of this broadcast to receivers in this app's package.
        val intent = Intent("app.telnetia.notifications.ACTION_DISMISS")
            .setPackage(ctx.packageName)
            .putExtra("extra_notification_id", notificationId)
        // Notification id 7 gives 2007. Broadcast and Activity PendingIntents are separate kinds,
        // so these codes cannot clash with the 1000-range Activity codes.
        return PendingIntent.getBroadcast(
            ctx,
            // Unique request code per notification so two ignore
            // intents don't collide.
            2000 + notificationId,
            intent,
            piFlags(),
        )
    }
}
