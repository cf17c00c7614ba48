package app.telnetia.conversion

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.billing.TelnetiaPaymentPlans
import app.telnetia.growth.TelnetiaV38JourneyState
import app.telnetia.hardening.SxConversion
import java.util.Locale

/**
 * WhatsApp help for setup, plan and payment questions: builds the prefilled message and opens the
 * chat with Telnetia's support number (a wa.me link handed to whatever app takes it; nothing is
 * sent by the app itself). It also notes the last checkout drop and offers the fallback recovery
 * dialog for when the conversion engine's own dialog cannot be shown.
 */
object WhatsAppConversion {
    private const val PREF = "telnetia_whatsapp_conversion"

    /**
     * The prefilled text for a help chat. [source] picks the topic, [planId] is named in it when
     * given, and [reason] (a payment drop reason, for example) is added as a last line.
     */
    @JvmStatic
    fun recommendedMessage(source: String, planId: String?, reason: String?): String {
        val s = source.lowercase(Locale.ROOT)
        val topic = when {
            s.contains("payment") || s.contains("checkout") -> "My Telnetia payment did not complete. Can you help me finish it?"
            s.contains("folder") || s.contains("empty_inbox") || s.contains("scan") -> "Telnetia does not find my call recordings. Which folder should I choose on my phone?"
            s.contains("plan") || s.contains("trust") || s.contains("demo") -> "I tried Telnetia's AI summary. Which plan is right for my calls?"
            else -> "I need help getting started with Telnetia."
        }
        return buildString {
            append("Hi Telnetia team, ").append(topic)
            planLabel(planId)?.let { append("\nPlan: ").append(it) }
            if (!reason.isNullOrBlank()) append("\nIssue: ").append(reason.take(120))
            append("\n(source: ").append(source).append(")")
        }
    }

    /**
     * Opens the WhatsApp chat with the support number and [message] prefilled. The user sends it
     * (or not) in WhatsApp. Without an app for the link, a toast shows the number instead.
     */
    @JvmStatic
    fun openBusinessChat(context: Context, source: String, message: String, planId: String?) {
        runCatching { BehaviorTracker.whatsappClicked(source) }
        runCatching {
            TelnetiaV38JourneyState.record(context, "whatsapp_chat_opened", mapOf("source" to source, "plan_id" to planId))
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(SxConversion.whatsappUri(message))).apply {
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { context.startActivity(intent) }.onFailure {
            Toast.makeText(context, "WhatsApp is not available. Message us at ${SxConversion.whatsappNumber()}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Remembers that a checkout ended without payment. It is only a note for help and recovery:
     * no plan or credit state changes here.
     */
    @JvmStatic
    fun rememberPaymentDrop(context: Context, planId: String?, reason: String?) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("drop_plan_id", planId ?: "")
            .putString("drop_reason", (reason ?: "").take(120))
            .putLong("drop_ms", System.currentTimeMillis())
            .apply()
    }

    /**
     * The fallback recovery dialog: retry the checkout, choose another plan, or close. Help on
     * WhatsApp is offered in the message; back or an outside tap counts as close.
     */
    @JvmStatic
    fun showPaymentRecoveryDialog(
        activity: Activity,
        planId: String?,
        reason: String?,
        onRetry: () -> Unit,
        onPlans: () -> Unit,
        onClose: () -> Unit
    ) {
        if (activity.isFinishing || activity.isDestroyed) {
            onClose()
            return
        }
        val plan = planLabel(planId) ?: "your plan"
        var handled = false
        AlertDialog.Builder(activity)
            .setTitle("Payment not completed")
            .setMessage("No charge was made for $plan. Retry the secure checkout, pick another plan, or message us on WhatsApp at ${SxConversion.whatsappNumber()} if something went wrong.")
            .setPositiveButton("Retry payment") { _, _ -> handled = true; onRetry() }
            .setNegativeButton("Choose plan") { _, _ -> handled = true; onPlans() }
            .setNeutralButton("Close") { _, _ -> handled = true; onClose() }
            .setOnDismissListener { if (!handled) onClose() }
            .show()
    }

    /** A known plan is named by its title and price; any other id is named as given. */
    private fun planLabel(planId: String?): String? {
        val id = planId?.trim().orEmpty()
        if (id.isEmpty()) return null
        val plan = TelnetiaPaymentPlans.all.firstOrNull { it.id == id } ?: return id
        return "${plan.title} (${plan.amountLabel})"
    }
}
