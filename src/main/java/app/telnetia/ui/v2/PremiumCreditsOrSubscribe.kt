/*
 * Runs the first callback that is set, or shows a payment toast when neither is set.
 */
package app.telnetia.ui.v2

import android.app.Activity

internal class PremiumCreditsOrSubscribe(
    private val onCredits: (() -> Unit)?,
    private val onSubscribe: (() -> Unit)?,
    private val c: Activity,
) : Function0<Unit> {
    override fun invoke() {
        (onCredits ?: onSubscribe ?: PremiumPaymentToast(c)).invoke()
    }
}
