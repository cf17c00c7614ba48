/*
 * Two entry points for buying: one opens the plan picker, the other normalizes the plan id,
 * reports the selection, and starts the current billing provider's checkout.
 */
package app.telnetia.payments

import android.app.Activity
import android.content.Context
import android.content.Intent

import app.telnetia.billing.BillingProviderFactory
import app.telnetia.billing.TelnetiaPaymentPlans
import app.telnetia.conversion.TelnetiaConversionEngine

/**
 * Call these from any screen that should buy credits.
 */
object PaymentEntry {
    fun launchBuyCredits(ctx: Context, planId: String? = null) {
        val intent = PlanPickerActivity.intent(ctx, planId)
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (ctx !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }

    fun launchCheckout(ctx: Context, planId: String) {
        val safePlanId = TelnetiaPaymentPlans.normalize(planId)
        runCatching { TelnetiaConversionEngine.onPlanSelected(ctx, safePlanId) }

        // Provider checkout needs an Activity. Otherwise the picker opens with the normalized plan
        // preselected.
        if (ctx is Activity) {
            BillingProviderFactory.current(ctx).startCheckout(ctx, safePlanId)
        } else {
            launchBuyCredits(ctx, safePlanId)
        }
    }
}
