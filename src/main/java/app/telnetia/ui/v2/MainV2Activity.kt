package app.telnetia.ui.v2

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.telnetia.R
import app.telnetia.databinding.V2ActivityMainBinding
import app.telnetia.nav.BottomNavController
import app.telnetia.ui.util.NotificationScheduler
import app.telnetia.views.TabHaloView
import app.telnetia.wallet.WalletSSEClient
import app.telnetia.wallet.WalletStore

/**
 * The main screen after sign-in: a bottom navigation (menu `v2_bottom_nav`, switched by
 * BottomNavController) over one fragment host: Home, Calls and Profile. The tab to show comes
 * from the "nav_tab" extra that TelnetiaUniversalNavigator, TelnetiaLegacyRedirect and
 * NotificationActionRouter send ("home", "inbox", "search", "aihub", "profile"); those start this
 * screen with CLEAR_TOP | SINGLE_TOP, so a running one gets the extra again in [onNewIntent].
 */
class MainV2Activity : AppCompatActivity() {

    private lateinit var binding: V2ActivityMainBinding
    private lateinit var nav: BottomNavController
    private lateinit var tabItems: List<Int>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = V2ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val menu = binding.v2BottomNav.menu
        // Search and AI hub have no fragment in the code: their tabs stay hidden, and those
        // "nav_tab" values open Home, whose deck lists the AI screens.
        for (i in 0 until menu.size()) menu.getItem(i).isVisible = menu.getItem(i).itemId in TAB_FRAGMENTS
        tabItems = TAB_FRAGMENTS.keys.toList()
        // The menu's own item views are the tabs; each gets the halo BottomNavController lights.
        val tabs = tabItems.map { id ->
            binding.v2BottomNav.findViewById<View>(id).also { tab ->
                (tab as? ViewGroup)?.addView(
                    TabHaloView(this).apply { tag = "halo" }, 0,
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
                )
            }
        }
        nav = BottomNavController(supportFragmentManager, R.id.v2_nav_host, tabs) { index ->
            // The controller takes the taps, so the bar's checked item is moved here.
            menu.findItem(tabItems[index]).isChecked = true
            TAB_FRAGMENTS.getValue(tabItems[index])()
        }
        // A recreated screen keeps the tab it showed; a new one opens the tab it was asked for.
        selectTab(savedInstanceState?.getInt(KEY_TAB) ?: tabItem(intent.getStringExtra(EXTRA_NAV_TAB)))
        // The server's re-engagement messages are fetched every 15 minutes (and once now), as the
        // older home scheduled them.
        runCatching { NotificationScheduler.schedulePeriodic(this) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB, binding.v2BottomNav.selectedItemId)
    }

    /** While the screen is shown the balance follows the server: a refresh now, then the wallet stream. */
    override fun onStart() {
        super.onStart()
        WalletStore.loadCached(this)
        WalletStore.refresh(this, reason = "main_screen")
        WalletSSEClient.start(this)
    }

    override fun onStop() {
        WalletSSEClient.stop()
        super.onStop()
    }

    private fun selectTab(itemId: Int) {
        nav.select(tabItems.indexOf(itemId).coerceAtLeast(0))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // An intent without the extra (e.g. a notification's openMain) keeps the current tab.
        intent.getStringExtra(EXTRA_NAV_TAB)?.let { selectTab(tabItem(it)) }
    }

    /** The menu item for a "nav_tab" value; "inbox" is the Calls tab, and an unknown or missing value is Home. */
    private fun tabItem(tab: String?): Int = when (tab) {
        "inbox" -> R.id.v2_tab_calls
        "search" -> R.id.v2_tab_search
        "aihub" -> R.id.v2_tab_aihub
        "profile" -> R.id.v2_tab_profile
        else -> R.id.v2_tab_home
    }

    private companion object {
        const val EXTRA_NAV_TAB = "nav_tab"
        const val KEY_TAB = "v2_tab"

        /** The fragment of each tab, in the bar's order. */
        val TAB_FRAGMENTS: Map<Int, () -> Fragment> = linkedMapOf(
            R.id.v2_tab_home to { JourneyHomeV2Fragment() },
            R.id.v2_tab_calls to { CallsV2Fragment() },
            R.id.v2_tab_profile to { ProfileV2Fragment() },
        )
    }
}
