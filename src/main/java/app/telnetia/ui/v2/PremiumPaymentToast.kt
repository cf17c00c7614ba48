/*
 * Shows a fixed payment toast; PremiumCreditsOrSubscribe falls back to it.
 */
package app.telnetia.ui.v2

import android.app.Activity

internal class PremiumPaymentToast(
    private val c: Activity,
) : Function0<Unit> {
    override fun invoke() {
        TelnetiaImageSpecUi.toast(c, "Opening payment…")
    }
}
