package app.telnetia.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import app.telnetia.R
import app.telnetia.ui.util.V2Anim
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.util.applyTelnetiaEdgeToEdge
import app.telnetia.ui.v2.AiSummaryV2Activity
import app.telnetia.watcher.WatcherService

/**
 * V2 Home activity.
 *
 * The layout holds the top home sections, a content container and a bottom
 * bar with five tabs. Switching tabs re-renders the content container with a
 * horizontal slide; the Search tab opens its own Activity instead.
 */
class HomeV2Activity : FragmentActivity() {

    /**
     * This starts as "home" because onCreate renders the home content and marks the home tab
     * before any tap.
     */
    private var currentTab: String = "home"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge must be set up before super.onCreate; the system bar
        // padding is applied after setContentView, once the content root exists.
        val activity = this
        applyTelnetiaEdgeToEdge(activity)
        super.onCreate(savedInstanceState)

        try {
            app.telnetia.ux.TelnetiaUxRuntimeFix.applySafeSystemBars(this)
        } catch (e: Throwable) {
            // Non-fatal.
        }

        // Each of these calls is wrapped so that a failure cannot block the home screen from
        // opening.
        try { app.telnetia.conversion.TelnetiaConversionBrain.onActivityOpened(this, "HomeV2Activity") } catch (e: Throwable) {}
        // Push notifications: ask for permission and register the push token.
        app.telnetia.notifications.TelnetiaPushNotifier.requestPermissionIfNeeded(this)
        try { app.telnetia.push.TelnetiaPushRegistrar.registerNow(this) } catch (e: Throwable) {}
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions nothing
        // is requested here.
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            androidx.core.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                9001
            )
        }

        setContentView(R.layout.activity_home_v2)
        applyContentSystemBarPadding(activity)

        app.telnetia.ui.util.HomeV2OnboardingHook.maybeRun(this)
        app.telnetia.ui.util.NotificationScheduler.schedulePeriodic(this)

        // Start the folder watcher if the user enabled it and picked folders.
        try {
            // If the application is not a TelnetiaApplication, the cast throws. The error is logged
            // below and startup continues.
            val app = applicationContext as app.telnetia.TelnetiaApplication
            if (app.prefs.watcherEnabled && app.prefs.watchedFolders.isNotEmpty()) {
                // A service started this way must call startForeground promptly, or the platform
                // stops it.
                androidx.core.content.ContextCompat.startForegroundService(
                    this,
                    android.content.Intent(this, WatcherService::class.java)
                )
                android.util.Log.i("HomeV2", "WatcherService started, folders=${app.prefs.watchedFolders.size}")
            }
        } catch (e: Throwable) {
            android.util.Log.e("HomeV2", "watcher start failed", e)
        }

        // Once setup is done, route to the Daily Brief if today's brief
        // has not been seen yet.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
            .format(java.util.Date())
        val briefSeen = getSharedPreferences("telnetia_brief", 0).getString("seen_date", "")
        val setupDone = getSharedPreferences("telnetia_cultural", 0).getBoolean("setup_done", false)
        // The stored seen_date is compared as a string, so it must be written in this same
        // yyyy-MM-dd, Locale.US form. A missing value defaults to "", which never equals a
        // formatted date. finish() and return skip all the tab wiring below.
        if (briefSeen != today && setupDone) {
            startActivity(android.content.Intent(this, DailyBriefActivity::class.java))
            finish()
            return
        }

        // Force statsRow and all of its descendants fully visible before
        // the entry animation, in case that animation does not finish.
        findViewById<View>(R.id.statsRow)?.let { row ->
            fun setAllAlpha(v: View) {
                v.alpha = 1f
                if (v is ViewGroup) {
                    for (i in 0 until v.childCount) {
                        setAllAlpha(v.getChildAt(i))
                    }
                }
            }
            if (row is ViewGroup) setAllAlpha(row)
        }
        findViewById<View>(R.id.statsRow)?.let { row ->
            fun setAllAlpha(v: View) {
                v.alpha = 1f
                if (v is ViewGroup) {
                    for (i in 0 until v.childCount) {
                        setAllAlpha(v.getChildAt(i))
                    }
                }
            }
            if (row is ViewGroup) setAllAlpha(row)
        }

        // Animate top section on entry
        val topViews = intArrayOf(R.id.heroCard, R.id.statsRow, R.id.recentLabel, R.id.recentList, R.id.bottomNav)
        // Views fade up in list order, each starting 80 ms after the previous one. Example:
        // bottomNav at index 4 starts at 320 ms and runs for 380 ms.
        for ((i, id) in topViews.withIndex()) {
            val v = findViewById<View>(id)
            V2Anim.fadeUp(v, 380, i * 80L)
        }

        // Render initial home content in contentContainer
        renderHomeContent()

        // Wire bottom nav tabs
        wireBottomNav()

        // Offer to set up recording folders if none are watched yet.
        android.os.Handler(mainLooper).postDelayed({
            // The runnable fires 800 ms later, so the activity may already be finishing by then.
            // Without this check, the dialog could be shown on a dead window.
            if (isFinishing || isDestroyed) return@postDelayed
            try { autoDetectFolders() } catch (e: Throwable) {
                android.util.Log.e("HomeV2", "autoDetect invoke failed", e)
            }
        }, 800)
    }

    // Scans MediaStore for audio files; if some live in folders that look like
    // call recordings, offers a one-tap folder setup.
    private fun autoDetectFolders() {
        val prefs = (applicationContext as app.telnetia.TelnetiaApplication).prefs
        // Only if the user has not picked any folders yet.
        if (prefs.watchedFolders.isNotEmpty()) return

        // 1. Count audio files per parent folder.
        val folderScores = mutableMapOf<String, Int>()  // folder → audio count
        try {
            val projection = arrayOf(android.provider.MediaStore.Audio.Media.DATA)
            contentResolver.query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null
            )?.use { cursor ->
                val dataIdx = cursor.getColumnIndex(
                    android.provider.MediaStore.Audio.Media.DATA)
                // Because use is inline, this return leaves autoDetectFolders entirely, after the
                // cursor is closed. If the DATA column is absent, nothing is scanned and no prompt
                // is shown.
                if (dataIdx < 0) return
                while (cursor.moveToNext()) {
                    val path = cursor.getString(dataIdx) ?: continue
                    // The parent folder is the path up to the last slash. Example:
                    // "/storage/emulated/0/Recordings/a.m4a" gives
                    // "/storage/emulated/0/Recordings". A path without a slash gives "" and is
                    // skipped below.
                    val parent = path.substringBeforeLast('/', missingDelimiterValue = "")
                    if (parent.isNotEmpty()) {
                        folderScores[parent] = (folderScores[parent] ?: 0) + 1
                    }
                }
            }
        } catch (e: Throwable) {
            android.util.Log.e("AutoDetect", "scan failed", e)
            // If the scan fails, no prompt is shown.
            return
        }

        try {
            // 2. Keep folders whose path looks like a recordings folder.
            val callFolderKeywords = listOf(
                "recordings", "call", "callrecord", "phonerecord",
                "miui/sound_recorder", "voice"
            )
            // Matching is a substring test on the whole lowercased path, so any segment counts;
            // "call" already matches paths containing "callrecord". The folders with the most
            // audio files come first, and at most five are kept.
            val callFolders = folderScores
                .filter { (path, _) ->
                    val lower = path.lowercase()
                    callFolderKeywords.any { lower.contains(it) }
                }
                .toList()
                .sortedByDescending { it.second }
                .take(5)

            // When no folder path matches, no dialog is shown.
            if (callFolders.isEmpty()) return

            // 3. Show prompt on UI thread.
            val msg = buildString {
                // The noun is singular only for exactly one folder.
                append("Found ").append(callFolders.size).append(if (callFolders.size == 1) " folder" else " folders").append(" with recordings:")
                append("\n\n")
                for ((path, count) in callFolders) {
                    // Only the last path segment is shown, so two folders with the same final name
                    // look identical in the message.
                    val shortPath = path.substringAfterLast('/')
                    append("- ").append(shortPath).append(" (").append(count).append(" files)").append("\n")
                }
                append("\nGrant access to start auto-transcription.")
            }
            // autoDetectFolders is called from a main-looper Handler, so this runs immediately.
            // runOnUiThread still keeps the dialog on the UI thread if it is called from
            // elsewhere.
            runOnUiThread {
                android.app.AlertDialog.Builder(this)
                    .setTitle("Recordings detected")
                    .setMessage(msg)
                    .setPositiveButton("Set up now") { _, _ ->
                        val intent = android.content.Intent(this, FolderPickerActivity::class.java)
                        intent.putExtra("auto_close_on_grant", true)
                        startActivity(intent)
                    }
                    .setNegativeButton("Later", null)
                    .show()
            }
        } catch (e: Throwable) {
            android.util.Log.e("AutoDetect", "scan failed", e)
        }
    }

    // ── BOTTOM NAV ────────────────────────────────────────────────────────────

    private fun wireBottomNav() {
        // Each tab id maps to a key and its renderer. The keys must match those in
        // updateTabIndicator and the initial value of currentTab.
        listOf(
            R.id.tabHome    to ("home"    to ::renderHomeContent),
            R.id.tabCalls   to ("calls"   to ::renderCallsTab),
            R.id.tabSearch  to ("search"  to ::renderSearchTab),
            R.id.tabAi      to ("ai"      to ::renderAiTab),
            R.id.tabProfile to ("profile" to ::renderProfileTab)
        ).forEach { (id, pair) ->
            val (key, render) = pair
            findViewById<View>(id).setOnClickListener { v ->
                V2Anim.pressBounce(v)
                // Tapping the tab that is already active only plays the bounce; content is not
                // re-rendered.
                // Search opens its own Activity, so it never becomes the current tab.
                if (key == "search") { render(); return@setOnClickListener }
                if (key == currentTab) return@setOnClickListener
                currentTab = key
                updateTabIndicator(key)
                // Horizontal slide: outgoing slides left, incoming slides in from right
                val container = findViewById<View>(R.id.contentContainer)
                container.animate()
                    .alpha(0f)
                    .translationX(-24f)
                    .setDuration(180)
                    .withEndAction {
                        // The render runs while the container is fully transparent, so the content
                        // swap is never seen. The container then jumps to +24 px and slides back
                        // to 0. Example: the outgoing view moves to −24 px over 180 ms, and the
                        // new content slides in from +24 px over 220 ms.
                        render()
                        container.translationX = 24f
                        container.alpha = 1f
                        container.animate()
                            .alpha(1f)
                            .translationX(0f)
                            .setDuration(220)
                            .setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
                            .start()
                    }.start()
            }
        }
        updateTabIndicator("home")
    }

    // The active tab gets the halo background and its accent label color;
    // inactive tabs get no background and a muted label.
    private fun updateTabIndicator(active: String) {
        val tabs = mapOf(
            "home"    to (R.id.tabHome    to "#3B82F6"),
            "calls"   to (R.id.tabCalls   to "#3B82F6"),
            "search"  to (R.id.tabSearch  to "#06B6D4"),
            "ai"      to (R.id.tabAi      to "#A855F7"),
            "profile" to (R.id.tabProfile to "#94A3B8")
        )
        tabs.forEach { (key, pair) ->
            val (id, color) = pair
            // Each tab is expected to hold the dot at child 0 and the label at child 1. A child
            // that is not a TextView is left unchanged.
            val ll = findViewById<LinearLayout>(id)
            val isActive = (key == active)
            // Resource id 0 clears the background of inactive tabs.
            ll.setBackgroundResource(
                if (isActive) R.drawable.bg_tab_active_halo else 0
            )
            // Dot (child[0]) alpha
            (ll.getChildAt(0) as? TextView)?.let { dot ->
                dot.alpha = if (isActive) 1f else 0.55f
            }
            // Label (child[1]) color + alpha
            (ll.getChildAt(1) as? TextView)?.let { label ->
                label.setTextColor(
                    if (isActive) android.graphics.Color.parseColor(color)
                    else 0xFF64748B.toInt()  // muted slate
                )
                label.alpha = if (isActive) 1f else 0.7f
            }
        }
    }

    // ── TAB RENDERERS ─────────────────────────────────────────────────────────

    private fun renderHomeContent() {
        val container = findViewById<LinearLayout>(R.id.contentContainer)
        container.removeAllViews()

        // attachToRoot is false, so the container's layout params apply; the view is added only
        // after its listeners are set.
        val homeInner = LayoutInflater.from(this).inflate(R.layout.fragment_home_v2, container, false)
        homeInner.findViewById<View>(R.id.btnRecord).setOnClickListener { v ->
            V2Anim.pressBounce(v)
            try { startActivity(Intent(this, app.telnetia.ui.RecordActivity::class.java)) }
            catch (e: Throwable) { app.telnetia.util.SilentCatch.record(e) }
        }
        homeInner.findViewById<View>(R.id.btnUpload).setOnClickListener { v ->
            V2Anim.pressBounce(v)
            try {
                val i = Intent(this, app.telnetia.ui.RecordActivity::class.java)
                i.putExtra("mode", "upload"); startActivity(i)
            } catch (e: Throwable) { app.telnetia.util.SilentCatch.record(e) }
        }
        // Quote of the day
        val (quote, author) = app.telnetia.ui.util.MotivationQuotes.today()
        // The quote is wrapped in typographic quotation marks, and the author is prefixed with an
        // em dash.
        homeInner.findViewById<TextView>(R.id.quoteText)?.text = "“$quote”"
        homeInner.findViewById<TextView>(R.id.quoteAuthor)?.text = "— $author"
        // Fade-in with a slight delay so the quote enters after the hero
        homeInner.findViewById<View>(R.id.quoteCard)?.let {
            V2Anim.fadeUp(it, 400, 200)
        }
        container.addView(homeInner)
    }

    private fun renderCallsTab() {
        val container = findViewById<LinearLayout>(R.id.contentContainer)
        container.removeAllViews()
        container.addView(simpleEmpty(
            title = "📞  Scan or upload audio",
            sub   = "Record or upload a conversation to populate this list."
        ))
    }

    /** SEARCH TAB — search lives in its own Activity. */
    private fun renderSearchTab() {
        startActivity(android.content.Intent(this, SearchActivity::class.java))
        // Passing zero for both animations removes the activity transition, so Search appears in
        // place of the tab.
        overridePendingTransition(0, 0)
    }

    /** AI TAB HUB — each card opens its own Activity. */
    private fun renderAiTab() {
        val container = findViewById<LinearLayout>(R.id.contentContainer)
        container.removeAllViews()
        val aiView = LayoutInflater.from(this).inflate(R.layout.fragment_ai_hub, container, false)

        val cards = listOf(
            R.id.cardSummary  to AiSummaryV2Activity::class.java,
            R.id.cardCoach    to AICoachActivity::class.java,
            R.id.cardFollowUp to AutoFollowUpActivity::class.java,
            R.id.cardDeal     to DealSummariesActivity::class.java
        )
        // The 100 ms delay lets the press bounce show before the new activity covers the screen.
        cards.forEach { (id, cls) ->
            aiView.findViewById<View>(id).setOnClickListener { v ->
                V2Anim.pressBounce(v)
                // Small delay so the press animation reads before transition
                v.postDelayed({ startActivity(Intent(this, cls)) }, 100)
            }
        }

        container.addView(aiView)
    }

    /** PROFILE TAB — menu rows animate on press, then navigate. */
    private fun renderProfileTab() {
        val container = findViewById<LinearLayout>(R.id.contentContainer)
        container.removeAllViews()
        val profileView = LayoutInflater.from(this).inflate(R.layout.fragment_profile_v2, container, false)

        // Wallet row opens the credits purchase sheet; the balance follows WalletStore.
        profileView.findViewById<View>(R.id.rowWallet)?.setOnClickListener { v ->
            V2Anim.pressBounce(v)
            try {
                BuyCreditsPlayBottomSheet()
                    .show(supportFragmentManager, "buy")
            } catch (e: Throwable) {
                // Fall back to the paywall if the sheet cannot be shown.
                startActivity(Intent(this, PaywallActivity::class.java))
            }
        }
        // The text view is bound first so that the balance produced by the refresh is shown in it.
        profileView.findViewById<TextView>(R.id.walletBalance)?.let { tv ->
            app.telnetia.wallet.WalletBinder.bindTextView(tv, "%d credits")
            // Also force a refresh of the balance.
            try { app.telnetia.wallet.WalletStore.refresh(applicationContext) }
            catch (e: Throwable) {
                app.telnetia.util.SilentCatch.record(e)
            }
        }

        // Test notification: shows a local notification and also enqueues
        // NotificationFetchWorker.
        profileView.findViewById<View>(R.id.rowTestNotif)?.setOnClickListener { v ->
            app.telnetia.notifications.TelnetiaPushNotifier.requestThenShowTest(this)
            app.telnetia.notifications.TelnetiaPushNotifier.showTest(this)
            V2Anim.pressBounce(v)
            try {
                val req = androidx.work.OneTimeWorkRequestBuilder<
                        app.telnetia.ui.util.NotificationFetchWorker>().build()
                androidx.work.WorkManager.getInstance(this).enqueue(req)
                android.widget.Toast.makeText(this,
                    "Triggering AI push…",
                    android.widget.Toast.LENGTH_SHORT).show()
            } catch (e: Throwable) {
                android.widget.Toast.makeText(this,
                    "Failed: ${e.message ?: ""}",
                    android.widget.Toast.LENGTH_LONG).show()
            }
        }

        profileView.findViewById<View>(R.id.rowFolders)?.setOnClickListener { v ->
            V2Anim.pressBounce(v)
            v.postDelayed({
                startActivity(Intent(this, FolderPickerActivity::class.java))
            }, 100)
        }
        profileView.findViewById<View>(R.id.rowHistory)?.setOnClickListener { v ->
            V2Anim.pressBounce(v)
            v.postDelayed({
                startActivity(Intent(this, HistoryActivity::class.java))
            }, 100)
        }
        profileView.findViewById<View>(R.id.rowSettings)?.setOnClickListener { v ->
            V2Anim.pressBounce(v)
            v.postDelayed({
                startActivity(Intent(this, SettingsActivity::class.java))
            }, 100)
        }
        // Unlike the other rows, this lookup is not null-safe, so fragment_profile_v2 must contain
        // rowSubscribe.
        profileView.findViewById<View>(R.id.rowSubscribe).setOnClickListener { v ->
            V2Anim.pressBounce(v)
            startActivity(Intent(this, PaywallActivity::class.java))
        }

        container.addView(profileView)
    }

    // ── HELPERS ───────────────────────────────────────────────────────────────

    private fun simpleEmpty(title: String, sub: String): View {
        // With a null parent, the root layout params in fragment_empty_v2 are ignored, and the
        // container's default LinearLayout params apply when it is added.
        val v = LayoutInflater.from(this).inflate(R.layout.fragment_empty_v2, null, false)
        v.findViewById<TextView>(R.id.emptyTitle).text = title
        v.findViewById<TextView>(R.id.emptySub).text = sub
        return v
    }
}
