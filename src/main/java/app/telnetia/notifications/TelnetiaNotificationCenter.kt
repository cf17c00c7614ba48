/*
 * Starts the notification system once per process and gives callers one facade for the
 * audio-library, processing and wallet notification managers. init creates the channels and
 * registers a receiver for the dismiss action, and any error it throws is logged instead of
 * rethrown. The remaining functions are one-line delegations that add no checks of their own.
 */
package app.telnetia.notifications

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.util.Log

/**
 * Entry point for the notification system: creates the channels, registers
 * the action receiver and delegates to the feature notification managers.
 */
object TelnetiaNotificationCenter {

    private const val TAG = "TelnetiaNotifCenter"

    /**
     * Volatile so that isInitialized() sees the flag without taking the lock that init uses.
     */
    @Volatile private var initialized = false
    /**
     * Holds the registered receiver, which is used only to skip a second registration.
     */
    private var receiver: NotificationActionReceiver? = null

    /**
     * Bootstrap the notification system. Idempotent — safe to call more than once.
     */
    @Synchronized
    fun init(app: Application) {
        // The flag is set before the try block, so if channel creation or registration throws,
        // later init calls return here without trying again.
        if (initialized) return
        initialized = true
        try {
            TelnetiaNotificationChannels.ensureCreated(app)
            registerReceiver(app)
            Log.i(TAG, "init OK — channels=${TelnetiaNotificationChannels.all().size}")
        } catch (t: Throwable) {
            // Notification init must never crash the app.
            Log.e(TAG, "init failed silently: ${t.message}", t)
        }
    }

    private fun registerReceiver(application: Application) {
        // Guards against registering the same action twice on one Application context.
        if (receiver != null) return
        val r = NotificationActionReceiver()
        // The only action the receiver is registered for is this dismiss action.
        val filter = IntentFilter("app.telnetia.notifications.ACTION_DISMISS")
        // RECEIVER_NOT_EXPORTED required on API 33+ for app-internal broadcasts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, a context-registered receiver must declare whether it is
            // exported. Here it is marked not exported, so only this app can send it the
            // broadcast.
            application.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            application.registerReceiver(r, filter)
        }
        receiver = r
    }

    fun audioLibraryNotifyNewAudio(ctx: Context, newCount: Int) =
        AudioLibraryNotificationManager.notifyNewAudio(ctx, newCount)

    fun audioLibraryNotifyPermissionRevoked(ctx: Context) =
        AudioLibraryNotificationManager.notifyPermissionRevoked(ctx)

    fun audioLibraryNotifyScanFailedRepeatedly(ctx: Context) =
        AudioLibraryNotificationManager.notifyScanFailedRepeatedly(ctx)

    fun audioLibraryDismissNewAudio(ctx: Context) =
        AudioLibraryNotificationManager.dismissNewAudio(ctx)

    fun processingShowOrUpdate(ctx: Context, job: ProcessingNotificationManager.JobNotification) =
        ProcessingNotificationManager.showOrUpdate(ctx, job)

    fun processingDismiss(ctx: Context, jobId: Long) =
        ProcessingNotificationManager.dismissAll(ctx, jobId)

    fun walletNotifyCreditsAdded(ctx: Context, added: Int, newBalance: Int) =
        WalletNotificationManager.notifyCreditsAdded(ctx, added, newBalance)

    fun walletNotifyInsufficient(ctx: Context, needed: Int, available: Int) =
        WalletNotificationManager.notifyInsufficientCredits(ctx, needed, available)

    fun walletNotifyPaymentFailed(ctx: Context, reason: String?) =
        WalletNotificationManager.notifyPaymentFailed(ctx, reason)

    fun walletNotifyRefreshStale(ctx: Context) =
        WalletNotificationManager.notifyRefreshStale(ctx)

    /**
     * Reports only that init was called, not that it succeeded.
     */
    fun isInitialized() = initialized
}
