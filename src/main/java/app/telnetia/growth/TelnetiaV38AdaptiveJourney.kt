/*
 * Puts a recommendation card over the current screen and routes its buttons to the app's
 * activation, scan, summary, paywall, payment and chat screens. install and installAlways post
 * attachCard to the main thread. attachCard asks TelnetiaV38JourneyState for a recommendation,
 * draws its segment, title, body and buttons over the activity's content view, and passes the
 * tapped button's action to perform. perform maps each action string, together with whether the
 * primary or secondary button was tapped, onto one of the open* helpers, which log the event and
 * start the target activity. addEmptyInboxRescue builds a second, inline card for an empty
 * recording list and wires it to the same helpers. The object keeps no fields of its own; an
 * attached card is found again only through CARD_TAG.
 */
package app.telnetia.growth

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import app.telnetia.analytics.BehaviorTracker
import app.telnetia.conversion.WhatsAppConversion
import app.telnetia.ui.v2.AiSummaryV2Activity
import app.telnetia.ui.v2.AudioScanPermissionV2Activity
import app.telnetia.ui.v2.PaywallV2Activity
import app.telnetia.ui.v2.ScannedAudioInboxV725Activity

import java.util.Locale

object TelnetiaV38AdaptiveJourney {

    /**
     * Marks the floating card so attachCard can find it in the content view, skip adding a second
     * one, or remove the old one when forced.
     */
    private const val CARD_TAG = "telnetia_v38_adaptive_journey_card"

    @JvmStatic
    fun install(activity: Activity, source: String = "main") {
        // The check event is recorded on every call, before the visibility decision, so it is
        // logged even when no card appears.
        TelnetiaV38JourneyState.record(activity, "adaptive_journey_checked", mapOf("source" to source))
        if (!TelnetiaV38JourneyState.shouldShowCard(activity, source)) return
        // The card is built 500 ms later on the main thread. By then the activity may be
        // finishing, which is why attachCard checks that before touching any views.
        Handler(Looper.getMainLooper()).postDelayed({ attachCard(activity, source) }, 500L)
    }

    @JvmStatic
    fun installAlways(activity: Activity, source: String = "main") {
        // Unlike install, this records nothing and skips shouldShowCard. force makes attachCard
        // replace any card already shown with a freshly built one, 250 ms later.
        Handler(Looper.getMainLooper()).postDelayed({ attachCard(activity, source, force = true) }, 250L)
    }

    @JvmStatic
    fun addEmptyInboxRescue(context: Context, list: LinearLayout, source: String = "empty_inbox") {
        try {
            // This card carries no tag and is always appended to the end of list, so each call
            // adds one more card.
            TelnetiaV38JourneyState.record(context, "empty_inbox_rescue_inline_seen", mapOf("source" to source))
            val card = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
                background = rounded(0xFF111827.toInt(), dp(context, 18), 0x334A90E2)
            }
            card.addView(TextView(context).apply {
                text = "No recordings yet — do not stop here"
                textSize = 17f
                setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
            })
            card.addView(TextView(context).apply {
                text = "Choose the right Android folder, scan again, or try a sample AI summary in 10 seconds."
                textSize = 14f
                setTextColor(0xFFE5E7EB.toInt())
                setPadding(0, dp(context, 6), 0, dp(context, 8))
            })
            card.addView(button(context, "Try sample AI summary") { openDemo(context, source) })
            card.addView(button(context, "Find recording folder") { openFolderGuide(context, source) })
            card.addView(button(context, "Scan recordings") { openScan(context, source) })
            card.addView(button(context, "Need help? Smart AI Assistant") {
                // The help button opens a business chat with the empty_inbox_help message and no
                // plan.
                WhatsAppConversion.openBusinessChat(context, "empty_inbox_help", WhatsAppConversion.recommendedMessage("empty_inbox_help", null, null), null)
            })
            // The card is attached only after all its children are built, so an exception earlier
            // leaves list unchanged, although the seen event recorded above stays.
            list.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, dp(context, 8), 0, dp(context, 8))
            })
        } catch (_: Throwable) {
            // Failures while building the rescue card are ignored.
        }
    }

    @JvmStatic
    fun openDemo(context: Context, source: String = "activation") {
        BehaviorTracker.track("sample_summary_opened", mapOf("source" to source))
        TelnetiaV38JourneyState.record(context, "sample_summary_opened", mapOf("source" to source))
        context.startActivity(Intent(context, DemoCallsActivity::class.java).putExtra("source", source).apply {
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws; each launcher below repeats this
            // check.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    @JvmStatic
    fun openUseCase(context: Context, source: String = "activation") {
        // Unlike openDemo and openScan, this only tracks the event and does not record it in
        // TelnetiaV38JourneyState; the inbox, folder guide, paywall and summary launchers behave
        // the same way.
        BehaviorTracker.track("use_case_onboarding_opened", mapOf("source" to source))
        context.startActivity(Intent(context, TelnetiaV38UseCaseActivity::class.java).putExtra("source", source).apply {
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    @JvmStatic
    fun openScan(context: Context, source: String = "activation") {
        BehaviorTracker.track("scan_cta_clicked", mapOf("source" to source))
        TelnetiaV38JourneyState.record(context, "scan_cta_clicked", mapOf("source" to source))
        val permissionIntent = Intent(context, AudioScanPermissionV2Activity::class.java).apply {
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // runCatching turns any exception from launching the permission screen into opened =
        // false, and the inbox opens instead. That second launch runs outside runCatching, so its
        // exceptions reach the caller.
        val opened = runCatching { context.startActivity(permissionIntent) }.isSuccess
        if (!opened) {
            context.startActivity(Intent(context, ScannedAudioInboxV725Activity::class.java).apply {
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }

    @JvmStatic
    fun openInbox(context: Context, source: String = "activation") {
        BehaviorTracker.track("inbox_opened", mapOf("source" to source))
        context.startActivity(Intent(context, ScannedAudioInboxV725Activity::class.java).apply {
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    @JvmStatic
    fun openFolderGuide(context: Context, source: String = "activation") {
        BehaviorTracker.track("folder_guide_opened", mapOf("source" to source))
        context.startActivity(Intent(context, AutoFolderGuideActivity::class.java).putExtra("source", source).apply {
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    @JvmStatic
    fun openPaywall(context: Context, source: String = "activation", planId: String? = null) {
        // Uses the dedicated paywall tracking call rather than track. A null planId becomes
        // credits_500 in the plan_id extra, so openPaywall(ctx, "x") opens the credits_500 plan.
        BehaviorTracker.paywallCtaClicked(source)
        context.startActivity(Intent(context, PaywallV2Activity::class.java).putExtra("source", source).putExtra("plan_id", planId ?: "credits_500").apply {
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    @JvmStatic
    fun openSummary(context: Context, source: String = "activation") {
        BehaviorTracker.track("summary_viewed", mapOf("source" to source))
        // Here source goes only into the tracked event, not into the intent.
        context.startActivity(Intent(context, AiSummaryV2Activity::class.java).apply {
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    private fun attachCard(activity: Activity, source: String, force: Boolean = false) {
        try {
            // Needed because this runs after a delay, and adding views to a finishing or destroyed
            // activity is pointless or can fail.
            if (activity.isFinishing || activity.isDestroyed) return
            val root = activity.window?.decorView?.findViewById<FrameLayout>(android.R.id.content) ?: return
            // Without force, an existing card wins and nothing is rebuilt. With force, the next
            // line removes the old card first, so repeated forced installs never stack cards.
            if (root.findViewWithTag<View>(CARD_TAG) != null && !force) return
            root.findViewWithTag<View>(CARD_TAG)?.let { root.removeView(it) }
            // The recommendation is read at attach time, after the delay, not at the moment
            // install was called.
            val recommendation = TelnetiaV38JourneyState.recommendation(activity)
            val card = LinearLayout(activity).apply {
                tag = CARD_TAG
                orientation = LinearLayout.VERTICAL
                setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 12))
                background = rounded(0xF20B1224.toInt(), dp(activity, 20), 0x664A90E2)
                // Elevation raises the card in z-order above its siblings in the content frame and
                // gives it a shadow.
                elevation = dp(activity, 8).toFloat()
            }
            card.addView(TextView(activity).apply {
                // For example, a segment of new_user_no_calls shows as NEW USER NO CALLS.
                // Locale.ROOT keeps the uppercasing the same in every device language.
                text = recommendation.segment.replace('_', ' ').uppercase(Locale.ROOT)
                textSize = 11f
                setTextColor(0xFF93C5FD.toInt())
                typeface = Typeface.DEFAULT_BOLD
            })
            card.addView(TextView(activity).apply {
                text = recommendation.title
                textSize = 18f
                setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, dp(activity, 3), 0, 0)
            })
            card.addView(TextView(activity).apply {
                text = recommendation.body
                textSize = 13.5f
                setTextColor(0xFFE5E7EB.toInt())
                setPadding(0, dp(activity, 5), 0, dp(activity, 8))
            })
            val primary = button(activity, recommendation.primaryCta) {
                // The card is removed before navigating, so it is gone if the user returns to this
                // screen. Both call-to-action controls share the same action and differ only in
                // the primary flag.
                root.removeView(card)
                perform(activity, recommendation.action, source, primary = true)
            }
            card.addView(primary)
            // The secondary link is added only when the recommendation supplies text for it.
            recommendation.secondaryCta?.let { secondaryText ->
                card.addView(TextView(activity).apply {
                    text = secondaryText
                    gravity = Gravity.CENTER
                    textSize = 13f
                    setTextColor(0xFFD1D5DB.toInt())
                    setPadding(0, dp(activity, 10), 0, 0)
                    setOnClickListener {
                        root.removeView(card)
                        perform(activity, recommendation.action, source, primary = false)
                    }
                })
            }
            card.addView(TextView(activity).apply {
                text = "Not now"
                gravity = Gravity.CENTER
                textSize = 12.5f
                setTextColor(0xFF9CA3AF.toInt())
                setPadding(0, dp(activity, 8), 0, 0)
                setOnClickListener {
                    // Dismissal is only tracked; it is not recorded in TelnetiaV38JourneyState.
                    BehaviorTracker.track("adaptive_journey_dismissed", mapOf("source" to source, "segment" to recommendation.segment))
                    root.removeView(card)
                    Toast.makeText(activity, "You can continue from Home anytime", Toast.LENGTH_SHORT).show()
                }
            })
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // Gravity.BOTTOM pins the card to the bottom of the content frame, and the 86 dp
                // bottom margin keeps it that far above the edge.
                gravity = Gravity.BOTTOM
                setMargins(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 86))
            }
            root.addView(card, params)
            // The seen event is tracked only after the card is actually added; any earlier return
            // or exception skips it.
            BehaviorTracker.track("adaptive_journey_card_seen", mapOf("source" to source, "segment" to recommendation.segment, "action" to recommendation.action))
        } catch (_: Throwable) {
            // Failures while building the journey card are ignored.
        }
    }

    private fun perform(context: Context, action: String, source: String, primary: Boolean) {
        BehaviorTracker.track("adaptive_journey_cta_clicked", mapOf("source" to source, "action" to action, "primary" to primary))
        when (action) {
            "continue_payment", "retry_payment" -> {
                if (primary) openPaymentTrust(context, source) else {
                    WhatsAppConversion.openBusinessChat(context, "payment_recovery", WhatsAppConversion.recommendedMessage("payment_recovery", "credits_500", null), "credits_500")
                }
            }
            "show_locked_insight" -> {
                // This branch and show_plan replace the caller's source with their own label, so
                // the paywall receives locked_insight or adaptive_plan instead; the locked insight
                // branch asks for pro_monthly.
                if (primary) openPaywall(context, "locked_insight", "pro_monthly") else copyFollowUpSample(context)
            }
            "show_plan" -> {
                if (primary) openPaywall(context, "adaptive_plan", "credits_500") else {
                    WhatsAppConversion.openBusinessChat(context, "adaptive_plan_help", WhatsAppConversion.recommendedMessage("adaptive_plan_help", "credits_500", null), "credits_500")
                }
            }
            "open_inbox" -> if (primary) openInbox(context, source) else openDemo(context, source)
            "open_summary" -> if (primary) openSummary(context, source) else openScan(context, source)
            "choose_use_case" -> if (primary) openUseCase(context, source) else openDemo(context, source)
            "open_folder_guide" -> if (primary) openFolderGuide(context, source) else openDemo(context, source)
            "open_demo" -> if (primary) openDemo(context, source) else openScan(context, source)
            else -> openDemo(context, source)
        }
    }

    private fun openPaymentTrust(context: Context, source: String) {
        context.startActivity(
            TelnetiaV38PaymentTrustActivity.intent(context, "credits_500", source).apply {
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }

    private fun copyFollowUpSample(context: Context) {
        // A failure anywhere in this block, such as a missing clipboard service, shows the same
        // text in a long toast so the user can still read it. If only the tracking call fails,
        // both toasts appear.
        runCatching {
            val sample = "Hi, thanks for the call. Based on our discussion, the next step is to confirm requirements and timeline. Should I share the plan today?"
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Telnetia follow-up", sample))
            Toast.makeText(context, "Follow-up sample copied", Toast.LENGTH_SHORT).show()
            BehaviorTracker.track("followup_copy_clicked", mapOf("source" to "adaptive_journey"))
        }.onFailure {
            Toast.makeText(context, "Hi, thanks for the call. Based on our discussion, the next step is to confirm requirements and timeline. Should I share the plan today?", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Every call-to-action button goes through this helper. The fixed tint overrides the theme's
     * button background, and the minimum height is 52 dp at any screen density.
     */
    private fun button(context: Context, text: String, click: View.OnClickListener): Button = Button(context).apply {
        this.text = text
        isAllCaps = false
        isEnabled = true
        alpha = 1f
        minHeight = dp(context, 52)
        setTextColor(Color.WHITE)
        backgroundTintList = ColorStateList.valueOf(0xFF0EA5E9.toInt())
        setOnClickListener(click)
    }

    private fun rounded(color: Int, radius: Int, stroke: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
        // The stroke width is 1 raw pixel, not dp, while radius arrives already converted by dp.
        setStroke(1, stroke)
    }

    /**
     * Truncates rather than rounds: at density 2.75, dp(context, 14) is 38.5 and becomes 38
     * pixels.
     */
    private fun dp(context: Context, v: Int): Int = (v * context.resources.displayMetrics.density).toInt()
}
