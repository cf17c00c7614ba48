/*
 * Keeps a per-install tally of product events in private shared preferences and turns it into a
 * single next-step card for the user. Each call to record sorts an event name into one counter
 * bucket by string match and also stores the last event, screen and plan. snapshot reads every
 * counter back, and recommendation picks a segment from those counts in a fixed priority order.
 * shouldShowCard throttles how often a card may appear for each source, using its own keys in the
 * same preferences file.
 */
package app.telnetia.growth

import android.content.Context
import kotlin.jvm.JvmStatic

object TelnetiaV38JourneyState {
    private const val PREF = "telnetia_v38_journey_state"

    @JvmStatic
    fun record(context: Context, eventName: String, payload: Map<String, Any?> = emptyMap()) {
        // runCatching swallows any exception from the sync call, so local counting still runs. The
        // call comes before the trim and empty check, so it gets the name exactly as passed.
        runCatching { TelnetiaV38EventSync.send(context, eventName, payload) }
        val event = eventName.trim().lowercase()
        // A blank name updates nothing, not even last_event or updated_at.
        if (event.isEmpty()) return
        val p = prefs(context.applicationContext)
        val e = p.edit()

        // Reads the value already stored, not pending edits. That is enough because the when below
        // runs at most one branch, so each call adds at most one to one counter.
        fun inc(key: String) {
            e.putInt(key, p.getInt(key, 0) + 1)
        }

        when {
            // Only the first matching branch counts, so order decides the bucket. For example,
            // "checkout_abandoned" contains "checkout" but is kept out of checkout_events, so it
            // lands in payment_drops. Events that match no branch still update last_event.
            event == "app_open" || event == "app_first_run" -> inc("app_opens")
            // The "folder" match means an event such as "folder_picker_opened" counts as a scan
            // start.
            event.contains("scan_started") || event == "scan_cta_clicked" || event.contains("folder") -> inc("scan_starts")
            event.contains("scan_completed") || event == "recordings_found" -> inc("scan_completes")
            // Because this branch comes before the paywall one, "premium_insight_locked" counts as
            // a summary event, not a paywall event.
            event.contains("summary") || event.contains("demo_call") || event.contains("premium_insight") || event.contains("followup") -> inc("summary_events")
            event.contains("paywall") || event.contains("pricing") || event.contains("plan_selected") || event.contains("locked_feature") || event.contains("offer") -> inc("paywall_events")
            (event.contains("checkout") && event != "checkout_abandoned") || event.contains("razorpay") || event.contains("upi_app") -> inc("checkout_events")
            event == "payment_success" || event == "subscription_renewed" -> inc("payment_success")
            // checkout_abandoned is counted only here, since the checkout branch above excludes
            // it.
            event == "payment_failed" || event == "payment_cancelled" || event == "checkout_abandoned" || event.contains("recovery_eligible") -> inc("payment_drops")
            event.contains("whatsapp") -> inc("whatsapp_intent")
            event.contains("empty_inbox") || event == "inbox_empty_seen" || event.contains("audio_empty") -> inc("inbox_empty")
        }
        // Values are cut to 80 characters before the blank check, and blank values leave the
        // stored field unchanged.
        payload["screen"]?.toString()?.take(80)?.takeIf { it.isNotBlank() }?.let { e.putString("last_screen", it) }
        payload["plan_id"]?.toString()?.take(80)?.takeIf { it.isNotBlank() }?.let { e.putString("last_plan", it) }
        // When a payload has both plan_id and plan, this later put wins, so last_plan holds the
        // plan value.
        payload["plan"]?.toString()?.take(80)?.takeIf { it.isNotBlank() }?.let { e.putString("last_plan", it) }
        // The normalized name is stored even when no bucket matched.
        e.putString("last_event", event)
        e.putLong("updated_at", System.currentTimeMillis())
        e.apply()
    }

    @JvmStatic
    fun setUseCase(context: Context, useCase: String) {
        // Characters outside lowercase letters, digits, underscore, space and hyphen become
        // underscores. For example, "Sales Calls" becomes "sales calls", which readableUseCase
        // does not map, so it reads as "call".
        val clean = useCase.trim().lowercase().replace(Regex("[^a-z0-9_ -]"), "_").take(60)
        prefs(context).edit()
            .putString("use_case", clean)
            .putLong("use_case_set_at", System.currentTimeMillis())
            .apply()
        // "use_case_selected" matches no counter branch in record, so this call only updates
        // last_event and updated_at.
        record(context, "use_case_selected", mapOf("use_case" to clean))
    }

    @JvmStatic
    fun useCase(context: Context): String? = prefs(context).getString("use_case", null)?.takeIf { it.isNotBlank() }

    @JvmStatic
    fun snapshot(context: Context): Snapshot {
        val p = prefs(context)
        return Snapshot(
            appOpens = p.getInt("app_opens", 0),
            scanStarts = p.getInt("scan_starts", 0),
            scanCompletes = p.getInt("scan_completes", 0),
            summaryEvents = p.getInt("summary_events", 0),
            paywallEvents = p.getInt("paywall_events", 0),
            checkoutEvents = p.getInt("checkout_events", 0),
            paymentSuccess = p.getInt("payment_success", 0),
            paymentDrops = p.getInt("payment_drops", 0),
            whatsappIntent = p.getInt("whatsapp_intent", 0),
            inboxEmpty = p.getInt("inbox_empty", 0),
            useCase = p.getString("use_case", null),
            lastEvent = p.getString("last_event", null),
            lastScreen = p.getString("last_screen", null),
            lastPlan = p.getString("last_plan", null),
            updatedAt = p.getLong("updated_at", 0L)
        )
    }

    @JvmStatic
    fun recommendation(context: Context): Recommendation {
        val s = snapshot(context)
        val uc = readableUseCase(s.useCase)
        // Branches are checked top to bottom. For example, a user with one payment success and two
        // drops is still "paid_user".
        return when {
            s.paymentSuccess > 0 -> Recommendation(
                segment = "paid_user",
                title = "Use Pro intelligence on your next call",
                body = "Open summaries, copy follow-up, mark hot leads, and keep your streak active.",
                primaryCta = "Open AI summaries",
                secondaryCta = "Scan more calls",
                action = "open_summary"
            )
            // Needs both counts. A user whose only drop was checkout_abandoned has no checkout
            // event and falls through to the later checks.
            s.paymentDrops > 0 && s.checkoutEvents > 0 -> Recommendation(
                segment = "failed_payment_user",
                title = "Payment was not completed",
                body = "Retry secure UPI/Razorpay or get Smart AI help. No Telnetia credits are added until payment is verified.",
                primaryCta = "Retry payment",
                secondaryCta = "Smart AI help",
                action = "retry_payment"
            )
            s.checkoutEvents > 0 -> Recommendation(
                segment = "checkout_intent_user",
                title = "Your selected plan is ready",
                body = "Continue checkout or ask Telnetia which plan is best for $uc.",
                primaryCta = "Continue payment",
                secondaryCta = "Smart AI help",
                action = "continue_payment"
            )
            // The base Recommendation class exposes a WhatsApp intent counter, which is enough to
            // trigger the plan card even with no paywall views.
            s.paywallEvents > 0 || s.whatsappIntent > 0 -> Recommendation(
                segment = "payment_intent_user",
                title = "Unlock full call intelligence",
                body = "Deal probability, buying signals, objection detection, and WhatsApp follow-up drafts are premium.",
                primaryCta = "View secure plan",
                secondaryCta = "Ask Smart AI",
                action = "show_plan"
            )
            s.summaryEvents > 0 -> Recommendation(
                segment = "activated_user",
                title = "Premium insight is locked",
                body = "You already saw summary value. Unlock customer psychology, risk score, and follow-up automation.",
                primaryCta = "Unlock insights",
                secondaryCta = "Copy follow-up sample",
                action = "show_locked_insight"
            )
            // Reached only when there is no payment, checkout, paywall, WhatsApp or summary
            // activity. Any recorded scan start or completion skips this branch and lands in
            // "scan_user". Within it, an empty inbox outranks a chosen use case.
            s.scanCompletes <= 0 && s.scanStarts <= 0 -> if (s.inboxEmpty > 0) Recommendation(
                segment = "stuck_user",
                title = "No recordings found yet",
                body = "Choose the correct Android recording folder or see a sample summary while you set it up.",
                primaryCta = "Find folder",
                secondaryCta = "Try sample summary",
                action = "open_folder_guide"
            ) else if (!s.useCase.isNullOrBlank()) Recommendation(
                segment = "new_or_stuck_user",
                title = "See Telnetia AI before payment",
                body = "Try a sample $uc summary, then scan your own recordings. Login is needed only for account/payment sync.",
                primaryCta = "Try sample summary",
                secondaryCta = "Scan recordings",
                action = "open_demo"
            ) else Recommendation(
                segment = "new_user",
                title = "Personalize Telnetia first",
                body = "Tell Telnetia whether you use it for sales, support, payment follow-up, interviews, or personal notes.",
                primaryCta = "Choose use case",
                secondaryCta = "Try sample summary",
                action = "choose_use_case"
            )
            else -> Recommendation(
                segment = "scan_user",
                title = "Generate your first AI summary",
                body = "Recordings are ready or being discovered. Convert one call into next action and follow-up.",
                primaryCta = "Open inbox",
                secondaryCta = "Try sample summary",
                action = "open_inbox"
            )
        }
    }

    // At most one card per source every 90 minutes and four per day.
    @JvmStatic
    fun shouldShowCard(context: Context, source: String): Boolean {
        // Each source gets its own three keys, so throttling one source never blocks another.
        val p = prefs(context)
        val now = System.currentTimeMillis()
        val last = p.getLong("card_last_ms_" + source, 0L)
        // 90 minutes is 5,400,000 ms. A first call reads last as 0 and passes. If a card was shown
        // at 10:00, a call at 11:00 returns false and one at 11:31 passes.
        if (now - last < 90 * 60 * 1000L) return false
        // The day index is whole epoch days, so the daily count resets at UTC midnight, not local
        // midnight.
        val day = now / (24 * 60 * 60 * 1000L)
        val storedDay = p.getLong("card_day_" + source, -1L)
        val count = if (storedDay == day) p.getInt("card_count_" + source, 0) else 0
        // With 90-minute spacing, cards at 00:00, 01:30, 03:00 and 04:30 UTC use up the day, and
        // later calls return false until the next day index.
        if (count >= 4) return false
        // State is written only when the card is allowed, so a refused check does not restart the
        // 90-minute window.
        p.edit()
            .putLong("card_last_ms_" + source, now)
            .putLong("card_day_" + source, day)
            .putInt("card_count_" + source, count + 1)
            .apply()
        return true
    }

    /**
     * Null or unknown values fall back to "call", which keeps the body text readable.
     */
    private fun readableUseCase(raw: String?): String = when (raw) {
        "sales", "sales_calls" -> "sales call"
        "support", "customer_support" -> "support call"
        "payment", "payment_followup" -> "payment follow-up"
        "business", "business_leads" -> "business lead"
        "interview", "job_interview" -> "interview"
        "personal", "personal_notes" -> "personal call note"
        else -> "call"
    }

    /**
     * Uses the application context, so the preferences are not tied to the lifetime of the
     * caller's activity or service.
     */
    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Each field mirrors one preference key written by record or setUseCase. The card throttling
     * keys are not included.
     */
    data class Snapshot(
        val appOpens: Int,
        val scanStarts: Int,
        val scanCompletes: Int,
        val summaryEvents: Int,
        val paywallEvents: Int,
        val checkoutEvents: Int,
        val paymentSuccess: Int,
        val paymentDrops: Int,
        val whatsappIntent: Int,
        val inboxEmpty: Int,
        val useCase: String?,
        val lastEvent: String?,
        val lastScreen: String?,
        val lastPlan: String?,
        val updatedAt: Long
    )

    /**
     * action is a plain string for the caller to dispatch on. secondaryCta is nullable, but every
     * Recommendation built in recommendation sets it.
     */
    data class Recommendation(
        val segment: String,
        val title: String,
        val body: String,
        val primaryCta: String,
        val secondaryCta: String?,
        val action: String
    )
}
