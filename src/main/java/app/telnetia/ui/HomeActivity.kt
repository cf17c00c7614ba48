/*
 * Drives the home screen. onCreate checks onboarding, wires the buttons, bottom navigation and
 * recent-uploads list, seeds the watched folders and may start the folder watcher service. Each
 * onResume checks the session and then calls refreshHome, which fetches the home payload on the IO
 * dispatcher and passes it to renderHome on the main thread. renderHome fills in the balance,
 * tier, today's stats, the adapter list and the hand-built recent-calls rows, and saves the user
 * id and tier to preferences. A 401 reply or the menu's Sign out signs the session out and
 * switches the balance card to its logged-out state.
 */
package app.telnetia.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.telnetia.R
import app.telnetia.TelnetiaApplication
import app.telnetia.api.ApiClient
import app.telnetia.api.HomeResponse
import app.telnetia.api.RecentCallItem
import app.telnetia.api.RecentItem
import app.telnetia.auth.SessionManager
import app.telnetia.conversion.TelnetiaConversionBrain
import app.telnetia.data.PreferencesManager
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ux.TelnetiaUxRuntimeFix
import app.telnetia.watcher.WatcherService

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeActivity : FragmentActivity() {

    /**
     * Cast on every access; it throws ClassCastException if the application object is not a
     * TelnetiaApplication.
     */
    private val app: TelnetiaApplication get() = applicationContext as TelnetiaApplication
    private lateinit var recentAdapter: RecentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each startup hook has its own try/catch that swallows any Throwable, so one failing hook
        // neither skips the others nor stops the screen from loading.
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        try { TelnetiaConversionBrain.onActivityOpened(this, "HomeActivity") } catch (_: Throwable) {}
        // Register for push notifications
        try { TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}

        // A signed-in user never sees onboarding again.
        if (SessionManager.isLoggedIn(this)) {
            // This must run before the onboarding check below; otherwise a signed-in user with
            // fresh preferences would be sent to onboarding.
            app.prefs.onboardingComplete = true
        }

        if (!app.prefs.onboardingComplete) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            // Returning here skips setContentView and every setup call, so none of the views are
            // wired and recentAdapter is never assigned on this instance.
            finish(); return
        }

        // The layout has to be set before the setup calls, because each of them looks up views
        // with findViewById.
        setContentView(R.layout.activity_home)
        applyContentSystemBarPadding()
        setupBottomNav()
        setupQuickActions()
        setupRecentList()

        // Opens the Play Billing sheet; refreshes home after a successful payment.
        findViewById<View>(R.id.btn_buy_credits).setOnClickListener {
            // A new sheet is built on every tap, and its success callback refreshes the home data
            // so the new balance shows without waiting for the next onResume.
            BuyCreditsPlayBottomSheet().apply {
                setOnPaymentSuccess { refreshHome() }
            }.show(supportFragmentManager, "buy_credits")
        }
        findViewById<View>(R.id.btn_menu).setOnClickListener { showMenu() }
        // "+ New Call Insight" opens the upload activity directly
        findViewById<View>(R.id.btn_new_call_insight).setOnClickListener {
            startActivity(Intent(this, CallUploadActivity::class.java))
        }
        // The low-credits banner opens the same sheet, under the same fragment tag, as the buy
        // button.
        findViewById<View>(R.id.banner_low_credits).setOnClickListener {
            BuyCreditsPlayBottomSheet().apply {
                setOnPaymentSuccess { refreshHome() }
            }.show(supportFragmentManager, "buy_credits")
        }

        // If no folders are watched yet, auto-select the brand's default folders.
        if (app.prefs.watchedFolders.isEmpty()) {
            // This only runs while the set is empty, so a folder selection the user already made
            // is never overwritten. If the brand has no defaults, nothing is stored and the check
            // repeats on the next launch.
            val defaults = PreferencesManager.getDefaultFoldersForBrand()
            if (defaults.isNotEmpty()) {
                app.prefs.watchedFolders = defaults
                Log.i("HomeActivity", "Auto-selected ${defaults.size} folders for ${Build.MANUFACTURER}")
            }
        }

        // This is called after the default folders are seeded, so a watcher that starts now sees
        // them.
        startWatcherIfEnabled()
    }

    override fun onResume() {
        super.onResume()
        // The session is checked on every resume, not only on create. NEW_TASK plus CLEAR_TASK
        // empties the back stack, so Back cannot return to this screen, and the zero transition
        // hides the switch.
        if (!SessionManager.isLoggedIn(this)) {
            startActivity(Intent(this, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
            finish(); return
        }
        // Refreshing on every resume keeps the balance current after the user comes back from any
        // other screen.
        refreshHome()
    }

    private fun renderLoggedOut() {
        // This also replaces the buy button's onCreate listener with one that opens the web
        // sign-in page, and that listener stays until the activity is recreated.
        findViewById<TextView>(R.id.tv_balance).text = "—"
        findViewById<TextView>(R.id.tv_tier).text = "Sign in to view balance"
        val buy = findViewById<Button>(R.id.btn_buy_credits)
        buy.text = "Sign in"
        buy.setOnClickListener {
            WebViewActivity.launch(this, "/", "Sign in", true)
        }
    }

    private fun refreshHome() {
        // lifecycleScope cancels the request if the activity is destroyed. Only a 401 is acted on:
        // other error codes, a null body and thrown exceptions leave the previously shown values
        // in place.
        lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    ApiClient.api.home(SessionManager.bearerHeader(this@HomeActivity))
                }
                if (resp.isSuccessful) {
                    resp.body()?.let { renderHome(it) }
                } else if (resp.code() == 401) {
                    // Session rejected: sign out and show the logged-out state
                    SessionManager.signOut(this@HomeActivity)
                    renderLoggedOut()
                }
            } catch (e: Exception) {
                Log.e("HomeActivity", "home refresh failed", e)
            }
        }
    }

    private fun renderHome(h: HomeResponse) {
        // The balance also drives the low-credits banner below: a balance of 19 shows it, and 20
        // or more hides it.
        findViewById<TextView>(R.id.tv_balance).text = h.user.balance.toString()
        // For example, a tier of "pro" is shown as "PRO tier".
        findViewById<TextView>(R.id.tv_tier).text = h.user.tier.uppercase() + " tier"
        findViewById<TextView>(R.id.tv_today).text =
            "${h.today.transcripts} transcripts · ${h.today.minutes} min today"
        // submit replaces the whole adapter list, and the empty-state label is visible only when
        // that list is empty.
        recentAdapter.submit(h.recentTranscripts)
        findViewById<TextView>(R.id.tv_recent_empty).visibility =
            if (h.recentTranscripts.isEmpty()) View.VISIBLE else View.GONE
        // Render the user's calls (audio recordings), not just uploads
        renderRecentCalls(h.recentCalls)
        // Show the low-credits banner when the balance is below 20
        findViewById<View>(R.id.banner_low_credits).visibility =
            if (h.user.balance < 20) View.VISIBLE else View.GONE
        // The user id and tier are saved after each successful refresh, so preferences keep the
        // last values the server returned.
        app.prefs.userId = h.user.id
        app.prefs.userTier = h.user.tier
    }

    private fun setupBottomNav() {
        findViewById<BottomNavigationView>(R.id.bottom_nav).apply {
            // The home item is selected before the listener is attached, so this call starts no
            // navigation.
            selectedItemId = R.id.nav_home
            // Every known item returns true, so it is shown as selected. An unknown id returns
            // false. This activity is not finished, so it stays under the screens it opens.
            setOnItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.nav_home -> true
                    R.id.nav_history -> {
                        startActivity(Intent(this@HomeActivity, HistoryActivity::class.java))
                        @Suppress("DEPRECATION") overridePendingTransition(0, 0); true
                    }
                    R.id.nav_chat -> {
                        WebViewActivity.launch(this@HomeActivity, "/chat", "Sage")
                        @Suppress("DEPRECATION") overridePendingTransition(0, 0); true
                    }
                    R.id.nav_settings -> {
                        startActivity(Intent(this@HomeActivity, SettingsActivity::class.java))
                        @Suppress("DEPRECATION") overridePendingTransition(0, 0)
                        true
                    }
                    else -> false
                }
            }
        }
    }

    private fun setupQuickActions() {
        findViewById<View>(R.id.action_record).setOnClickListener {
            startActivity(Intent(this, RecordActivity::class.java))
        }
        findViewById<View>(R.id.action_upload).setOnClickListener {
            // Upload reuses RecordActivity and tells it the mode through the "mode" extra set to
            // "upload".
            startActivity(Intent(this, RecordActivity::class.java).apply { putExtra("mode", "upload") })
        }
        findViewById<View>(R.id.action_watch).setOnClickListener {
            startActivity(Intent(this, FolderPickerActivity::class.java))
        }
    }

    private fun setupRecentList() {
        findViewById<RecyclerView>(R.id.recent_list).apply {
            layoutManager = LinearLayoutManager(this@HomeActivity)
            // This is where the lateinit adapter is assigned. Tapping a row opens the transcript
            // screen with the item's id and a source of "server".
            recentAdapter = RecentAdapter { item ->
                // Server-side transcripts open in CallTranscriptV2Activity.
                startActivity(Intent(this@HomeActivity, CallTranscriptV2Activity::class.java).apply {
                    putExtra("call_id", item.id)
                    putExtra("source", "server")
                })
            }
            adapter = recentAdapter
        }
        findViewById<View>(R.id.btn_view_all).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
    }

    private fun showMenu() {
        // Items are added by title and handled by matching the title string, so a renamed title
        // must be changed in both places. The listener returns true for every item.
        val pm = PopupMenu(this, findViewById(R.id.btn_menu))
        pm.menu.add("Account & billing")
        pm.menu.add("Help")
        pm.menu.add("Sign out")
        pm.setOnMenuItemClickListener { item ->
            when (item.title.toString()) {
                "Account & billing" -> WebViewActivity.launch(this, "/account", "Account")
                "Help" -> WebViewActivity.launch(this, "/help", "Help")
                "Sign out" -> { SessionManager.signOut(this); renderLoggedOut() }
            }
            true
        }
        pm.show()
    }

    private fun startWatcherIfEnabled() {
        val app = applicationContext as TelnetiaApplication
        // If the watcher preference is off, nothing is checked or started.
        if (!app.prefs.watcherEnabled) return

        // If permissions are missing, turn the watcher off instead of starting the service.
        val missing = PermissionRationale.missingPerms(this,
            PermissionRationale.watcherPerms())
        // Turning the preference off keeps the watcher from starting on later launches until the
        // user enables it again.
        if (missing.isNotEmpty()) {
            Log.w("HomeActivity", "Watcher was enabled but perms missing: ${missing.joinToString()} -> flipping OFF")
            app.prefs.watcherEnabled = false
            return
        }
        try {
            val intent = Intent(this, WatcherService::class.java)
            // If the start call throws, the error is only logged and the preference stays on, so
            // the start is tried again on the next create.
            ContextCompat.startForegroundService(this, intent)
            Log.i("HomeActivity", "WatcherService started")
        } catch (e: Exception) {
            Log.e("HomeActivity", "Failed to start watcher: ${e.message}")
        }
    }

    /**
     * Renders the user's recent calls (audio recordings) below the upload list.
     */
    private fun renderRecentCalls(calls: List<RecentCallItem>) {
        android.util.Log.d("HomeActivity", "renderRecentCalls: ${calls.size} calls; first=${calls.firstOrNull()}")
        val header = findViewById<View?>(R.id.lbl_recent_calls)
        val container = findViewById<android.widget.LinearLayout?>(R.id.list_recent_calls)
        // If the layout lacks either view, the method returns without rendering anything.
        if (header == null || container == null) return
        // Old rows are cleared before the empty check, so a list that has become empty also
        // removes the rows from the last refresh.
        container.removeAllViews()
        if (calls.isEmpty()) {
            header.visibility = View.GONE
            container.visibility = View.GONE
            return
        }
        var addedCount = 0
        header.visibility = View.VISIBLE
        container.visibility = View.VISIBLE
        // These convert dp to pixels. At a density of 2.0, 14 dp becomes 28 px, and fractions are
        // dropped by toInt.
        val pad14 = (14 * resources.displayMetrics.density).toInt()
        val pad12 = (12 * resources.displayMetrics.density).toInt()
        val pad4 = (4 * resources.displayMetrics.density).toInt()
        val margBot8 = (8 * resources.displayMetrics.density).toInt()
        // Only calls that failed with a zero duration are dropped; a failed call lasting 30 s is
        // still shown. After that, at most the first five are kept in server order, so seven calls
        // with one dropped show five.
        val visibleCalls = calls
            .filterNot { it.status == "failed" && it.durationS == 0 }
            .take(5)
        // If the filter removed every call, hide the section entirely
        // instead of leaving an empty header + empty container.
        if (visibleCalls.isEmpty()) {
            header.visibility = View.GONE
            container.visibility = View.GONE
            return
        }
        // Each row is built in its own try/catch, so an exception on one call skips only that row.
        for (c in visibleCalls) {
                // Per-row try/catch so ONE bad call can't break the whole list.
                try {
                val row = LinearLayout(this)
                row.orientation = LinearLayout.VERTICAL
                row.setBackgroundColor(getColor(R.color.bg_card))
                row.setPadding(pad14, pad12, pad14, pad12)
                val rp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                rp.bottomMargin = margBot8
                row.layoutParams = rp
                row.isClickable = true
                row.isFocusable = true

                val nameV = TextView(this).apply {
                    // When the filename is empty, the title falls back to the id, for example
                    // "Call #42".
                    text = "🎯 " + (c.filename.ifEmpty { "Call #${c.callId}" })
                    setTextColor(getColor(R.color.accent_primary))
                    textSize = 15f
                    setTypeface(typeface, Typeface.BOLD)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
                row.addView(nameV)

                // Success chance, emotion, duration and status
                val chancePart = c.successProbability?.let { "$it% · " } ?: ""
                val emotionPart = c.emotion ?: ""
                // "done" and any status not listed here add no suffix.
                val statusSuffix = when (c.status) {
                    "done" -> ""
                    "failed" -> " · failed"
                    "queued" -> " · queued"
                    "processing" -> " · processing…"
                    else -> ""
                }
                val subTxt = TextView(this).apply {
                    text = "$chancePart$emotionPart · ${c.durationS}s$statusSuffix"
                    setTextColor(getColor(R.color.text_tertiary))
                    textSize = 12f
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = pad4
                    }
                }
                row.addView(subTxt)

                // Only finished calls open their summaries; the others are dimmed.
                if (c.status == "done") {
                    row.setOnClickListener {
                        val summaryIntent = Intent(this, SummariesActivity::class.java)
                        summaryIntent.putExtra("call_id", c.callId)
                        startActivity(summaryIntent)
                    }
                } else {
                    row.alpha = 0.65f
                }

                android.util.Log.d("HomeActivity", "adding row for call ${c.callId}")
                container.addView(row)
                // The count goes up only after the row has been added, so rows that threw are not
                // counted.
                addedCount++
            } catch (t: Throwable) {
                // Don't let one bad row destroy the whole recent-calls list.
                android.util.Log.e("HomeActivity", "row failed for call ${c.callId}: ${t.message}", t)
                // The toast shows the exception class and at most the first 80 characters of its
                // message.
                Toast.makeText(this, "Row exception: ${t.javaClass.simpleName}: ${t.message?.take(80)}", Toast.LENGTH_LONG).show()
            }
        }
        android.util.Log.d("HomeActivity", "added ${container.childCount} rows, addedCount=$addedCount")
    }

    /**
     * The adapter keeps its own list. submit clears it, copies in the new items and reports a full
     * data change, so every visible row is rebound.
     */
    class RecentAdapter(private val onClick: (RecentItem) -> Unit) :
        RecyclerView.Adapter<RecentAdapter.VH>() {
        private val items = ArrayList<RecentItem>()
        fun submit(list: List<RecentItem>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
        override fun onCreateViewHolder(p: ViewGroup, t: Int): VH =
            VH(LayoutInflater.from(p.context).inflate(R.layout.item_recent, p, false))
        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = items[pos]
            h.name.text = item.name
            // createdAt is in seconds; getRelativeTimeSpanString expects millis
            h.time.text = DateUtils.getRelativeTimeSpanString(item.createdAt * 1000)
            // A blank preview, including one made only of spaces, is shown as "Tap to view".
            h.preview.text = if (item.preview.isNotBlank()) item.preview else "Tap to view"
            // The click listener is set again on every bind, so a recycled view always opens the
            // item it is currently showing.
            h.itemView.setOnClickListener { onClick(item) }
        }
        override fun getItemCount() = items.size
        /**
         * The three child views are looked up once, when the view is inflated, and reused on every
         * bind.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.r_name)
            val time: TextView = v.findViewById(R.id.r_time)
            val preview: TextView = v.findViewById(R.id.r_preview)
        }
    }
}
