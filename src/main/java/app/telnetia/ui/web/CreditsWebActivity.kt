package app.telnetia.ui.web

import android.os.Bundle
import android.text.format.DateUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.telnetia.billing.BillingProviderFactory
import app.telnetia.databinding.TelnetiaActivityCreditsWebBinding
import app.telnetia.payments.PaymentEntry
import app.telnetia.wallet.WalletBinder
import app.telnetia.wallet.WalletStore
import kotlinx.coroutines.launch

/**
 * The credits screen that wallet pushes open: the balance the backend reports, when and from where
 * it was last synced, how buying works, and buttons to buy credits or fetch the balance again.
 * It only shows [WalletStore]; nothing here changes a balance.
 */
class CreditsWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = TelnetiaActivityCreditsWebBinding.inflate(layoutInflater)
        setContentView(b.root)

        WalletBinder.bindTextView(b.telnetiaCreditsBalance, "%d credits")
        b.telnetiaBillingHint.text = BillingProviderFactory.current(this).footerHint()
        b.telnetiaBtnBuyCredits.setOnClickListener { PaymentEntry.launchBuyCredits(this) }
        b.telnetiaBtnRefreshWallet.setOnClickListener { WalletStore.refresh(this, force = true, reason = "credits_screen") }

        lifecycleScope.launch {
            WalletStore.state.collect { s ->
                b.telnetiaCreditsStatus.text = when {
                    s.lastError == "no_token" -> "Sign in to see your credits."
                    s.lastError != null -> "Could not reach the wallet (${s.lastError}). Showing the last known balance."
                    s.lastSyncMs == 0L -> "Checking your balance…"
                    else -> "Synced " + DateUtils.getRelativeTimeSpanString(s.lastSyncMs) + (if (s.subActive) " · Pro active" else "")
                }
            }
        }
        WalletStore.loadCached(this)
        WalletStore.refresh(this, reason = "credits_screen")
    }
}
