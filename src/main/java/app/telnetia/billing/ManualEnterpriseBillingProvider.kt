/*
 * Sends a manual purchase request by email rather than taking payment in the app. startCheckout
 * builds a prefilled mailto URI for the plan and launches any email app that handles
 * ACTION_SENDTO. If no such app exists, it shows a toast naming the support address instead.
 * isActive is true only while MANUAL is the stored mode.
 */
package app.telnetia.billing

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Email-based fallback. Opens a `mailto:` intent for enterprise/manual
 * workflows.
 */
class ManualEnterpriseBillingProvider : BillingProvider {

    override val id: String = "manual"

    override fun isActive(context: Context): Boolean =
        BillingProviderFactory.readMode(context) == BillingMode.MANUAL

    override fun startCheckout(activity: Activity, planId: String) {
        // A blank plan id shows as "unknown plan" in the subject, but the body still prints the
        // raw empty value.
        val subject = "Telnetia — manual purchase request (${planId.ifBlank { "unknown plan" }})"
        val body = """
            Hi Telnetia support,

            I'd like to make a manual purchase.
            Plan id: $planId

            (Please reply with payment instructions.)
        """.trimIndent()
        // Subject and body are percent-encoded, so their spaces, newlines and punctuation survive
        // as query values.
        val mailto = Uri.parse(
            "mailto:$SUPPORT_EMAIL?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}"
        )
        try {
            val intent = Intent(Intent.ACTION_SENDTO, mailto).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                "No email app available. Write to $SUPPORT_EMAIL",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun footerHint(): String =
        "Manual billing mode. Write to $SUPPORT_EMAIL for invoice."

    companion object {
        const val SUPPORT_EMAIL = "support@billing-host.example"
    }
}
