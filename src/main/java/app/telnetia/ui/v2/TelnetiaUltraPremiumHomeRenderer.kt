package app.telnetia.ui.v2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.telnetia.R
import app.telnetia.user.UserBinder
import app.telnetia.user.UserStore
import app.telnetia.wallet.WalletBinder
import app.telnetia.wallet.WalletStore

/**
 * Builds the Home tab of the main screen in code: greeting with the account's name, the credit
 * balance from the wallet, and a deck of the feature screens. Screens are named by class so the
 * deck shows only those this build holds and declares; each tile starts its screen through
 * [HomeDeckLaunch].
 */
object TelnetiaUltraPremiumHomeRenderer {
    private val DECK = listOf(
        "Audio inbox" to "app.telnetia.ui.v2.ScannedAudioInboxV725Activity",
        "AI summaries" to "app.telnetia.ui.v2.AiSummaryV2Activity",
        "Deal summaries" to "app.telnetia.ui.v2.DealSummariesV2Activity",
        "Follow-ups" to "app.telnetia.ui.v2.FollowupV2Activity",
        "Speaker summaries" to "app.telnetia.ui.v2.SpeakerSummariesV2Activity",
        "Customer memory" to "app.telnetia.ui.v2.CustomerMemoryV2Activity",
        "Product intelligence" to "app.telnetia.ui.v2.ProductIntelligenceV2Activity",
        "Reminders" to "app.telnetia.ui.v2.ReminderSchedulerV2Activity",
        "Export center" to "app.telnetia.ui.v2.ExportCenterV2Activity",
    )

    fun create(fragment: Fragment): View? {
        val c = fragment.context ?: return null
        val screen = V2FeatureUi.screen(c)
        val col = V2FeatureUi.column(c)
        screen.addView(col)

        col.addView(V2FeatureUi.subtitle(c, TelnetiaUltra.greetingForNow(), topDp = 0))
        col.addView(TextView(c).apply {
            setTextColor(ContextCompat.getColor(c, R.color.v2_text_primary))
            textSize = 28f
            setTypeface(typeface, Typeface.BOLD)
            UserBinder.bindNameTextView(this)
        })

        val wallet = V2FeatureUi.card(c)
        wallet.addView(V2FeatureUi.cardTitle(c, "Credits"))
        wallet.addView(V2FeatureUi.cardBody(c, "").also { WalletBinder.bindTextView(it, "%d credits available") })
        col.addView(wallet)

        col.addView(V2FeatureUi.sectionLabel(c, "Your tools"))
        for (pair in availableScreens(c)) {
            col.addView(V2FeatureUi.primaryButton(c, pair.first, HomeDeckLaunch(fragment, c, pair)))
        }

        // Both stores answer from the server; the bound views follow when they land.
        runCatching { UserStore.refresh(c) }
        runCatching {
            WalletStore.loadCached(c)
            WalletStore.refresh(c)
        }
        return screen
    }

    /** Deck entries whose class is an Activity in this build and is declared in the manifest. */
    private fun availableScreens(c: Context): List<Pair<String, Class<out Activity>>> =
        DECK.mapNotNull { (label, name) ->
            val cls = runCatching { Class.forName(name) }.getOrNull()
                ?.takeIf { Activity::class.java.isAssignableFrom(it) } ?: return@mapNotNull null
            @Suppress("UNCHECKED_CAST")
            val activity = cls as Class<out Activity>
            if (Intent(c, activity).resolveActivity(c.packageManager) == null) null else label to activity
        }
}
