/*
 * Records in one private preferences file the plan a checkout was opened for, and when a purchase
 * was abandoned and why. It shows recovery dialogs, back-off prompts and reminder notifications
 * for purchases that were not finished. Checkout hooks write the active plan. Failure paths,
 * dialog buttons and bus results call markAbandoned, which stores the plan, reason and time and
 * may post a reminder. Resume hooks read that record to offer a recovery dialog, and any success
 * clears it. install must run first, because it registers the resume callbacks and the bus
 * listener. One shared flag lets only one dialog show at a time.
 */
package app.telnetia.conversion

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.telnetia.billing.TelnetiaPaymentPlans
import app.telnetia.payment.PaymentResultBus
import app.telnetia.payments.PlanPickerActivity
import app.telnetia.ui.v2.ScannedAudioInboxV725Activity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks started and abandoned checkouts, and shows recovery dialogs, back-off prompts and
 * reminder notifications for purchases that were not completed.
 */
object TelnetiaConversionEngine {
    /**
     * Every key below lives in this one preferences file, read and written through prefs.
     */
    private const val PREF = "telnetia_conversion_recovery_v16"
    private const val CHANNEL_ID = "telnetia_payment_recovery_v16"
    private const val NOTIFICATION_ID = 764160
    /**
     * 48 hours, or 172,800,000 ms: an abandonment older than this no longer triggers the recovery
     * dialog.
     */
    private const val RECOVERY_WINDOW_MS = 48L * 60L * 60L * 1000L
    /**
     * At least 30 minutes must pass between two recovery dialogs, counted from when one was
     * scheduled.
     */
    private const val RECOVERY_DIALOG_GAP_MS = 30L * 60L * 1000L
    /**
     * 2.5 s is the minimum gap for both back-off prompts, though each prompt keeps its own
     * timestamp key.
     */
    private const val BACKOFF_DIALOG_GAP_MS = 2500L

    private const val KEY_ACTIVE_PLAN = "active_plan_id"
    private const val KEY_ACTIVE_URL = "active_checkout_url"
    private const val KEY_ACTIVE_MS = "active_checkout_ms"
    private const val KEY_ABANDON_PLAN = "abandon_plan_id"
    private const val KEY_ABANDON_REASON = "abandon_reason"
    private const val KEY_ABANDON_MS = "abandon_ms"
    private const val KEY_BACKOFF_SHOWN_MS = "backoff_shown_ms"
    private const val KEY_RECOVERY_SHOWN_MS = "recovery_shown_ms"
    private const val KEY_SUCCESS_MS = "success_ms"

    private val installed = AtomicBoolean(false)

    /** The application of the latest [install] call: the payment-result listener below acts on it. */
    @Volatile private var app: Context? = null
    /**
     * Set by showDialog before it posts, and cleared on dismiss, on a finishing activity or on a
     * failed show, so a second dialog request returns false instead of stacking.
     */
    private val showingDialog = AtomicBoolean(false)

    /**
     * A null context, or one whose applicationContext is not an Application, returns with no
     * effect. The app field is updated on every call, even after registration.
     */
    fun install(ctx: Context?) {
        val app = ctx?.applicationContext as? Application ?: return
        this.app = app
        // Guards against a second registration; without it each repeated call would add another
        // lifecycle callback and another collector, and every resume and result would be handled
        // again.
        if (!installed.compareAndSet(false, true)) return
        ensureChannel(app)
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Wrapped so that an exception while checking recovery cannot escape into the
                // activity's resume.
                runCatching { handleResume(activity) }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        // The payment deep link's result, published by PaymentDeepLinkRouter: a success clears the
        // recovery state; a cancel or failure records the abandonment, so the recovery offer follows.
        // Unconfined: each result is handled at once on the publisher's thread; a failing one is
        // dropped without ending the listener.
        CoroutineScope(SupervisorJob() + Dispatchers.Unconfined).launch {
            PaymentResultBus.flow.collect { r ->
                val app = this@TelnetiaConversionEngine.app ?: return@collect
                // Locale.US keeps the match independent of the device language, so "SUCCESS" still
                // lowercases to "success"; statuses in neither set are ignored.
                val status = r.status.lowercase(Locale.US)
                runCatching {
                    if (status in setOf("success", "paid", "credited")) {
                        clearRecovery(app)
                        prefs(app).edit().putLong(KEY_SUCCESS_MS, System.currentTimeMillis()).apply()
                    } else if (status in setOf("cancelled", "canceled", "failed", "failure", "dismissed")) {
                        // The plan comes from the active checkout key, so the reminder names the
                        // plan that was last opened, not one carried by the result.
                        markAbandoned(app, normalizePlan(prefs(app).getString(KEY_ACTIVE_PLAN, null)), "payment_$status", notifyNow = true)
                    }
                }
            }
        }
    }

    fun onMainResume(activity: Activity) {
        showRecentRecoveryIfUseful(activity, source = "main_resume")
    }

    fun onPlanPickerShown(activity: Activity) {
        // Any one marker is enough: either retry boolean, or a source containing "retry" in any
        // case, such as "payment_retry". openPlans sets retry_payment, but the recovery gap it has
        // just started normally blocks a second dialog.
        if (activity.intent?.getBooleanExtra("retry_payment", false) == true ||
            activity.intent?.getBooleanExtra("telnetia_payment_retry", false) == true ||
            activity.intent?.getStringExtra("source")?.contains("retry", true) == true
        ) {
            showRecentRecoveryIfUseful(activity, source = "plan_retry")
        }
    }

    /**
     * Stores only plan and time; an earlier checkout URL stays in place until the next checkout or
     * a clear.
     */
    fun onPlanSelected(context: Context, planId: String?) {
        val plan = normalizePlan(planId)
        prefs(context).edit()
            .putString(KEY_ACTIVE_PLAN, plan)
            .putLong(KEY_ACTIVE_MS, System.currentTimeMillis())
            .apply()
    }

    fun onPaymentCheckoutOpened(activity: Activity, checkoutUrl: String?) {
        val plan = planFromUrl(checkoutUrl) ?: activity.intent?.getStringExtra("plan_id")
        prefs(activity).edit()
            .putString(KEY_ACTIVE_PLAN, normalizePlan(plan))
            .putString(KEY_ACTIVE_URL, checkoutUrl ?: "")
            .putLong(KEY_ACTIVE_MS, System.currentTimeMillis())
            .apply()
    }

    /**
     * Shows the reassurance toast at most once per 6 hours (21,600,000 ms). The time is saved
     * before the 450 ms delay, so a finishing activity still uses up the slot.
     */
    fun showPaymentTrustIfDue(activity: Activity) {
        val p = prefs(activity)
        val now = System.currentTimeMillis()
        val last = p.getLong("trust_toast_ms", 0L)
        if (now - last < 6L * 60L * 60L * 1000L) return
        p.edit().putLong("trust_toast_ms", now).apply()
        Handler(Looper.getMainLooper()).postDelayed({
            if (!activity.isFinishing) {
                Toast.makeText(
                    activity,
                    "Secure Razorpay checkout. Credits activate only after verified payment.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }, 450L)
    }

    fun onPaymentResult(activity: Activity, success: Boolean, reason: String?, orderId: String?) {
        if (success) {
            clearRecovery(activity)
            prefs(activity).edit().putLong(KEY_SUCCESS_MS, System.currentTimeMillis()).apply()
            return
        }
        // The intent's plan_id takes precedence over the stored active plan, and a null reason
        // becomes "payment_not_completed".
        val plan = activity.intent?.getStringExtra("plan_id") ?: prefs(activity).getString(KEY_ACTIVE_PLAN, null)
        val cleanPlan = normalizePlan(plan)
        markAbandoned(activity, cleanPlan, reason ?: "payment_not_completed", notifyNow = true)
    }

    fun showCheckoutBackoffDialog(
        activity: Activity,
        planId: String?,
        onContinue: () -> Unit,
        onPlans: () -> Unit,
        onLeave: () -> Unit
    ): Boolean {
        // Returns false if the activity is finishing, the last prompt was under 2.5 s ago, or
        // another dialog is showing.
        if (!canShowDialog(activity)) return false
        val now = System.currentTimeMillis()
        val p = prefs(activity)
        if (now - p.getLong(KEY_BACKOFF_SHOWN_MS, 0L) < BACKOFF_DIALOG_GAP_MS) return false
        // Written before showDialog, so even a call refused because another dialog is up restarts
        // the 2.5 s gap.
        p.edit().putLong(KEY_BACKOFF_SHOWN_MS, now).apply()
        val plan = normalizePlan(planId ?: p.getString(KEY_ACTIVE_PLAN, null))
        return showDialog(
            activity = activity,
            title = "Complete your Telnetia purchase?",
            message = "No charge is made until Razorpay/UPI confirms payment. Your ${planShortLabel(plan)} is ready, and credits unlock summaries, follow-ups, deal signals and payment reminders.",
            positive = "Continue payment" to onContinue,
            negative = "Back to plans" to onPlans,
            neutral = "Leave" to {
                // The abandonment is recorded and the reminder posted before the caller's leave
                // action runs.
                markAbandoned(activity, plan, "user_back", notifyNow = true)
                onLeave()
            }
        )
    }

    fun showPaymentRecoveryDialog(
        activity: Activity,
        planId: String?,
        reason: String?,
        onRetry: () -> Unit,
        onPlans: () -> Unit,
        onLeave: () -> Unit
    ): Boolean {
        if (!canShowDialog(activity)) return false
        val plan = normalizePlan(planId ?: prefs(activity).getString(KEY_ACTIVE_PLAN, null))
        // Recorded at once without a notification, even if the dialog is refused, so a later
        // resume can still offer recovery.
        markAbandoned(activity, plan, reason ?: "payment_not_completed", notifyNow = false)
        return showDialog(
            activity = activity,
            title = "Payment not completed",
            message = "No charge was made. Retry the secure Razorpay checkout for ${planShortLabel(plan)}, or choose another plan. Your credits are added only after backend verification.",
            positive = "Retry payment" to onRetry,
            negative = "Choose plan" to onPlans,
            neutral = "Not now" to {
                // "Not now" records again with a fresh timestamp, restarting the 48-hour window,
                // and this time posts the reminder.
                markAbandoned(activity, plan, reason ?: "payment_not_completed", notifyNow = true)
                onLeave()
            }
        )
    }

    fun showPlanExitBackoff(
        activity: Activity,
        planId: String?,
        onStay: () -> Unit,
        onLeave: () -> Unit
    ): Boolean {
        if (!canShowDialog(activity)) return false
        val p = prefs(activity)
        val now = System.currentTimeMillis()
        // Uses its own timestamp key, so this prompt and the checkout back-off do not block each
        // other.
        if (now - p.getLong("plan_backoff_ms", 0L) < BACKOFF_DIALOG_GAP_MS) return false
        p.edit().putLong("plan_backoff_ms", now).apply()
        // With no plan given, credits_500 is the default before normalizing.
        val plan = normalizePlan(planId ?: "credits_500")
        return showDialog(
            activity = activity,
            title = "Payment not completed",
            message = "You are one tap away from secure Razorpay checkout. The recommended pack gives enough credits to test real summaries, follow-ups and sales/payment signals on your own audio.",
            positive = "Stay on plans" to onStay,
            negative = "Scan first" to {
                activity.startActivity(Intent(activity, ScannedAudioInboxV725Activity::class.java))
            },
            neutral = "Leave" to {
                // Leaving here records the abandonment silently; "Scan first" and "Stay on plans"
                // record nothing.
                markAbandoned(activity, plan, "left_plan_picker", notifyNow = false)
                onLeave()
            }
        )
    }

    fun openPlans(context: Context, planId: String? = null, source: String = "conversion_recovery") {
        val plan = normalizePlan(planId)
        val intent = PlanPickerActivity.intent(context, plan).apply {
            putExtra("source", source)
            putExtra("retry_payment", true)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
            // Android.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Class names are lowercased first, so a PaymentActivity or SplashScreen is skipped. The
     * recovery check runs only for retry intents or classes whose name contains "mainv2".
     */
    internal fun handleResume(activity: Activity) {
        val className = activity.javaClass.name.lowercase(Locale.US)
        if (className.contains("payment") || className.contains("login") || className.contains("signup") || className.contains("splash")) return
        val retryIntent = activity.intent
            ?.let { intent ->
                intent.getStringExtra("payment_status")
                    ?.lowercase(Locale.US)
                    ?.let { status -> if (status in setOf("success", "paid", "credited", "subscription_active")) { clearRecovery(activity); return } }
                intent.data?.getQueryParameter("retry_payment") == "1" ||
                    intent.getBooleanExtra("retry_payment", false) ||
                    intent.getBooleanExtra("telnetia_payment_retry", false) ||
                    intent.getStringExtra("telnetia_push_type") in setOf("payment_dropoff_followup", "payment_retry", "retry_payment", "checkout_dropoff")
            } == true
        if (retryIntent || className.contains("mainv2")) {
            showRecentRecoveryIfUseful(activity, source = if (retryIntent) "retry_intent" else "resume")
        }
    }

    /**
     * Returns true once the dialog is scheduled, even if the activity finishes during the delay or
     * another dialog blocks it.
     */
    private fun showRecentRecoveryIfUseful(activity: Activity, source: String): Boolean {
        if (!canShowDialog(activity)) return false
        val p = prefs(activity)
        val lastAbandon = p.getLong(KEY_ABANDON_MS, 0L)
        val now = System.currentTimeMillis()
        // A stored time of 0 means no abandonment, or one that was cleared. For example, an
        // abandonment 49 h ago exceeds the 48 h window, so the method returns false.
        if (lastAbandon <= 0L || now - lastAbandon > RECOVERY_WINDOW_MS) return false
        if (now - p.getLong(KEY_RECOVERY_SHOWN_MS, 0L) < RECOVERY_DIALOG_GAP_MS) return false
        val plan = normalizePlan(p.getString(KEY_ABANDON_PLAN, null))
        // Saved before the 650 ms delay, so the 30-minute gap starts even if the dialog never
        // appears.
        p.edit().putLong(KEY_RECOVERY_SHOWN_MS, now).apply()
        Handler(Looper.getMainLooper()).postDelayed({
            if (!activity.isFinishing) {
                showDialog(
                    activity = activity,
                    title = "Finish your Telnetia credits?",
                    message = "Your previous checkout was not completed. No charge was made. Retry securely with Razorpay and credits will activate only after verified success.",
                    positive = "Retry payment" to { openPlans(activity, plan, source = "recovery_$source") },
                    negative = "Scan audio first" to { activity.startActivity(Intent(activity, ScannedAudioInboxV725Activity::class.java)) },
                    neutral = "Not now" to { }
                )
            }
        }, 650L)
        return true
    }

    /**
     * Returns true once the dialog is posted, not once it is shown. The flag is taken on the
     * calling thread and released only on the main thread.
     */
    private fun showDialog(
        activity: Activity,
        title: String,
        message: String,
        positive: Pair<String, () -> Unit>,
        negative: Pair<String, () -> Unit>,
        neutral: Pair<String, () -> Unit>
    ): Boolean {
        // A second request while a dialog is up or pending is refused here.
        if (!showingDialog.compareAndSet(false, true)) return false
        Handler(Looper.getMainLooper()).post {
            if (activity.isFinishing) {
                showingDialog.set(false)
                return@post
            }
            val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive.first) { _, _ -> runCatching { positive.second() } }
                .setNegativeButton(negative.first) { _, _ -> runCatching { negative.second() } }
                .setNeutralButton(neutral.first) { _, _ -> runCatching { neutral.second() } }
                .create()
            dialog.setOnDismissListener { showingDialog.set(false) }
            // If show throws, the flag is released here; otherwise it would stay set and block
            // every later dialog.
            runCatching { dialog.show() }.onFailure { showingDialog.set(false) }
        }
        return true
    }

    /**
     * Overwrites any earlier abandonment, so only the latest plan, reason and time are kept, and
     * the window restarts from now.
     */
    internal fun markAbandoned(context: Context, planId: String?, reason: String, notifyNow: Boolean) {
        val plan = normalizePlan(planId)
        prefs(context).edit()
            .putString(KEY_ABANDON_PLAN, plan)
            .putString(KEY_ABANDON_REASON, sanitize(reason))
            .putLong(KEY_ABANDON_MS, System.currentTimeMillis())
            .apply()
        if (notifyNow) notifyPaymentRecovery(context, plan)
    }

    /**
     * Removes the abandonment and active-checkout keys but keeps the shown timestamps and the
     * success time, then cancels any posted reminder.
     */
    private fun clearRecovery(context: Context) {
        prefs(context).edit()
            .remove(KEY_ABANDON_PLAN)
            .remove(KEY_ABANDON_REASON)
            .remove(KEY_ABANDON_MS)
            .remove(KEY_ACTIVE_URL)
            .remove(KEY_ACTIVE_PLAN)
            .apply()
        runCatching { NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID) }
    }

    /**
     * Returns silently without the notification permission. Reusing one notification ID replaces
     * an earlier reminder.
     */
    private fun notifyPaymentRecovery(context: Context, planId: String?) {
        val app = context.applicationContext
        if (!canPostNotifications(app)) return
        ensureChannel(app)
        val plan = normalizePlan(planId)
        val intent = PlanPickerActivity.intent(app, plan).apply {
            putExtra("retry_payment", true)
            putExtra("source", "notification_payment_recovery")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The fixed request code with FLAG_UPDATE_CURRENT means the pending intent is reused with
        // refreshed extras, so it always opens the latest plan.
        val pending = PendingIntent.getActivity(
            app,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(appIcon(app))
            .setContentTitle("Complete your Telnetia credits")
            .setContentText("No charge was made. Retry secure Razorpay checkout when ready.")
            .setStyle(NotificationCompat.BigTextStyle().bigText("No charge was made. Retry secure Razorpay checkout when ready."))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setContentIntent(pending)
            .addAction(appIcon(app), "Retry", pending)
        runCatching { NotificationManagerCompat.from(app).notify(NOTIFICATION_ID, builder.build()) }
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from Android O; below it the builder's channel ID is
        // not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Payment recovery", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Helpful reminders for incomplete Telnetia purchases"
                setShowBadge(true)
            }
        )
    }

    private fun canPostNotifications(context: Context): Boolean {
        // The POST_NOTIFICATIONS runtime permission applies only from Android 13 (TIRAMISU);
        // earlier versions need no check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    private fun canShowDialog(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed

    /**
     * applicationInfo.icon is 0 when the app declares no icon, so a system drawable is used
     * instead.
     */
    private fun appIcon(context: Context): Int = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_more

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private fun normalizePlan(planId: String?): String = TelnetiaPaymentPlans.normalize(planId)

    /**
     * Produces "title (amountLabel)"; if the plan lookup throws, the text reads "selected plan".
     */
    private fun planShortLabel(planId: String?): String {
        return runCatching {
            val plan = TelnetiaPaymentPlans.get(planId)
            "${plan.title} (${plan.amountLabel})"
        }.getOrDefault("selected plan")
    }

    /**
     * Uri.getQueryParameter throws on opaque URIs such as "mailto:x"; runCatching turns that into
     * null, so the intent extra is used.
     */
    private fun planFromUrl(url: String?): String? {
        return runCatching {
            val uri = Uri.parse(url ?: "")
            uri.getQueryParameter("plan_id") ?: uri.getQueryParameter("plan")
        }.getOrNull()
    }

    /**
     * Before the reason is stored, runs of six or more digits between word boundaries become
     * "••••" and email-like text becomes "[email]", then the result is cut to 120 characters. For
     * example, "failed order 12345678" becomes "failed order ••••".
     */
    private fun sanitize(value: String): String {
        return value
            .replace(Regex("\\b\\d{6,}\\b"), "••••")
            .replace(Regex("\\b[\\w.+-]+@[\\w.-]+\\.[a-zA-Z]{2,}\\b"), "[email]")
            .take(120)
    }
}
