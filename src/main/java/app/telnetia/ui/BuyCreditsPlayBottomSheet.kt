/*
 * Builds a payment bottom sheet in code, with one subscription card and four credit-pack cards.
 * Tapping a card calls openPlan with its plan id. openPlan gets the current billing provider,
 * starts checkout on the host activity and dismisses the sheet. If any step throws, a toast
 * appears and the sheet stays open. The registered callback runs from onDismiss, so it fires on
 * every dismissal. The view helpers call requireContext or resources, so they need the fragment
 * attached.
 */
package app.telnetia.ui

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.telnetia.billing.BillingProviderFactory
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class BuyCreditsPlayBottomSheet : BottomSheetDialogFragment() {

    companion object {
        /**
         * Plan id that the subscription card passes to startCheckout.
         */
        const val PLAN_SUBSCRIPTION_MONTHLY = "telnetia_monthly"
    }

    /**
     * Only planId reaches checkout; the other fields are display text.
     */
    private data class PlanUi(
        val planId: String,
        val title: String,
        val subtitle: String,
        val badge: String,
        val cta: String
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        /**
         * The scroll view lets content taller than the sheet scroll. With fill-viewport off, short
         * content is not stretched to fill it.
         */
        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(Color.rgb(7, 12, 24))
            isFillViewport = false
        }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(28))
            setBackgroundColor(Color.rgb(7, 12, 24))
        }

        root.addView(label("Telnetia Payments", 22f, Color.WHITE, true))
        root.addView(space(6))
        root.addView(label(
            "Choose one of 4 one-time credit packs or the monthly plan. Checkout opens securely on vendorapp.example.",
            14f,
            Color.rgb(176, 191, 216),
            false
        ))
        root.addView(space(14))
        root.addView(sectionTitle("Monthly plan"))
        root.addView(planCard(
            PlanUi(
                planId = PLAN_SUBSCRIPTION_MONTHLY,
                title = "Telnetia Pro Monthly",
                subtitle = "450 monthly credits · credits / Pro ₹299/month/mo. Activation is added only after backend Razorpay verification.",
                badge = "SUBSCRIPTION",
                cta = "Subscribe monthly"
            )
        ))
        root.addView(space(14))
        root.addView(sectionTitle("One-time credit packs"))
        /**
         * List order sets card order on screen.
         */
        creditPlans().forEach { root.addView(planCard(it)) }
        root.addView(space(10))
        root.addView(label(
            "Safety: credits/subscription are added only after backend payment verification. Failed, cancelled, duplicate, or unverified payments do not change wallet balance.",
            12f,
            Color.rgb(145, 160, 188),
            false
        ))
        scroll.addView(root)
        return scroll
    }

    /**
     * The credit and price figures here are display text only; checkout receives just the planId
     * string.
     */
    private fun creditPlans(): List<PlanUi> = listOf(
        PlanUi("credits_100", "Credit Pack", "100 credits · ₹100 · Best for trying Telnetia.", "STARTER", "Buy Starter"),
        PlanUi("credits_500", "Growth Pack", "285 credits · ₹250 · Popular for regular users.", "POPULAR", "Buy Growth"),
        PlanUi("credits_2000", "Pro Pack", "725 credits · ₹600 · Best value for heavy audio processing.", "PRO", "Buy Pro"),
        PlanUi("credits_5000", "Business Pack", "1800 credits · ₹1,500 · For teams and high-volume processing.", "BUSINESS", "Buy Business")
    )

    /**
     * The card sits in a wrapper whose 10 dp bottom padding spaces the cards apart.
     */
    private fun planCard(plan: PlanUi): View {
        val ctx = requireContext()
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            setBackgroundColor(Color.rgb(13, 24, 47))
            // The whole card takes taps and focus, not just the call-to-action row.
            isClickable = true
            isFocusable = true
            setOnClickListener { openPlan(plan.planId) }
        }
        val badge = TextView(ctx).apply {
            text = plan.badge
            textSize = 11f
            setTextColor(Color.rgb(90, 210, 255))
            gravity = Gravity.START
            setPadding(0, 0, 0, dp(6))
        }
        val title = TextView(ctx).apply {
            text = plan.title
            textSize = 17f
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
        }
        val sub = TextView(ctx).apply {
            text = plan.subtitle
            textSize = 13f
            setTextColor(Color.rgb(180, 196, 224))
            setPadding(0, dp(6), 0, dp(12))
        }
        val cta = TextView(ctx).apply {
            text = "${plan.cta}  ›"
            textSize = 15f
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(11), dp(12), dp(11))
            setBackgroundColor(Color.rgb(26, 98, 255))
        }
        card.addView(badge)
        card.addView(title)
        card.addView(sub)
        card.addView(cta)
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(10))
            // Full width, so each card spans the sheet.
            addView(card, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }
    }

    /**
     * Checkout starts before dismissal, so if startCheckout throws the sheet stays open.
     * requireContext and requireActivity throw when detached, and that path ends in the same toast
     * attempt.
     */
    private fun openPlan(planId: String) {
        try {
            val provider = BillingProviderFactory.current(requireContext())
            provider.startCheckout(requireActivity(), planId)
            // State-loss dismissal avoids an exception when the host has already saved its state,
            // such as after checkout opens another screen.
            dismissAllowingStateLoss()
        } catch (_: Throwable) {
            try {
                Toast.makeText(requireContext(), "Payment page could not be opened. Please try again.", Toast.LENGTH_LONG).show()
            } catch (_: Throwable) {}
        }
    }

    /**
     * Same as label at 15 sp bold accent, plus top and bottom padding.
     */
    private fun sectionTitle(text: String): TextView = label(text, 15f, Color.rgb(90, 210, 255), true).apply {
        setPadding(0, dp(4), 0, dp(8))
    }

    private fun label(text: String, size: Float, color: Int, bold: Boolean): TextView {
        return TextView(requireContext()).apply {
            this.text = text
            textSize = size
            setTextColor(color)
            // Keeps the current typeface family and only adds bold.
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
    }

    private fun space(h: Int): View = View(requireContext()).apply {
        // These layout params assume a LinearLayout parent, which is every place space is added
        // here.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(h)
        )
    }

    private fun dp(value: Int): Int {
        // Truncates toward zero; for example, 18 dp at density 2.625 gives 47.25, then 47 px.
        return (value * resources.displayMetrics.density).toInt()
    }

    /** Invoked whenever the sheet is dismissed. */
    private var onPaymentSuccess: (() -> Unit)? = null

    /**
     * Only one callback is held; a later call replaces the earlier one.
     */
    fun setOnPaymentSuccess(cb: () -> Unit) {
        onPaymentSuccess = cb
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the dialog closes, whether a plan was opened or the user simply closed the
        // sheet; nothing runs if no callback was set.
        onPaymentSuccess?.invoke()
    }


}
