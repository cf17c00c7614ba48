/*
 * Shows the device's scanned audio recordings as a filterable, selectable list and hands the
 * selected ones to processing. Items and selection live in V2AudioRepository. Each render first
 * restores that repository from V2AudioInboxDiskCache, and it is saved back after a scan and on
 * pause and stop. In onCreate the permission gate runs, then views are bound and the list is
 * rendered, and a scan is started if the intent asks for one. A scan without audio permission
 * first requests it and resumes in onRequestPermissionsResult, while background scans reported on
 * TelnetiaScanRefreshBus recreate the activity. The review button opens a bottom sheet that
 * confirms the credit cost before processing starts.
 */
package app.telnetia.ui.v2

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.telnetia.R
import app.telnetia.notifications.TelnetiaPushNotifier
import app.telnetia.permissions.TelnetiaRuntimePermissionFirewall
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.scan.TelnetiaScanBackgroundUx
import app.telnetia.scan.TelnetiaScanRefreshBus
import app.telnetia.ux.TelnetiaUxRuntimeFix
import app.telnetia.wallet.WalletBinder
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch

class ScannedAudioInboxV2Activity : BaseV2Activity() {
    override fun layoutRes(): Int = R.layout.v2_activity_scanned_audio_inbox

    private lateinit var list: LinearLayout
    private lateinit var selectedCount: TextView
    private lateinit var estimatedCredits: TextView
    private lateinit var reviewButton: TextView
    /**
     * Posts only the delayed recreate in refreshInboxAfterBackgroundScan; onDestroy clears it.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Timestamp of the last bus-reported scan that triggered a refresh; starting at 0 lets the
     * first positive timestamp through.
     */
    private var lastSeenScanDoneAt = 0L
    /**
     * Kept as one instance so the reference given to register in onCreate is the same one given to
     * unregister in onDestroy.
     */
    private val scanBusListener: () -> Unit = { refreshInboxAfterBackgroundScan() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // A failure while styling the system bars is swallowed so creation continues.
            TelnetiaUxRuntimeFix.applySafeSystemBars(this)
        } catch (_: Throwable) {
        }

        // "telnetia_start_scan" wins; "start_scan" is read only when the first extra is absent.
        if (intent?.getBooleanExtra("telnetia_start_scan", getIntent()?.getBooleanExtra("start_scan", false) ?: false) == true) {
            TelnetiaScanBackgroundUx.onUserStartedScan(this)
        }

        // Registered before the permission gate; if the gate finishes the activity, onDestroy
        // still unregisters it.
        TelnetiaScanRefreshBus.register(scanBusListener)

        TelnetiaPushNotifier.requestPermissionIfNeeded(this)

        // Registration errors are ignored so the inbox still opens.
        try { TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}

        // Without audio read permission the gate takes over and this activity closes.
        val startScan = intent?.getBooleanExtra("telnetia_start_scan", intent?.getBooleanExtra("start_scan", false) ?: false) ?: true
        // With a null intent, startScan falls back to true here, so the gate is told a scan is
        // wanted.
        if (!TelnetiaRuntimePermissionFirewall.requireAudioReadOrGate(this, startScan)) {
            finish()
            return
        }

        // Bound only after the gate passes; render and renderStats read these lateinit fields, so
        // calling them before this point would throw.
        list = findViewById(R.id.v2_inbox_list)
        selectedCount = findViewById(R.id.v2_selected_count)
        estimatedCredits = findViewById(R.id.v2_estimated_credits)
        reviewButton = findViewById(R.id.v2_review_process)

        findViewById<View?>(R.id.v2_back)?.setOnClickListener { finish() }
        reviewButton.setOnClickListener { showProcessConfirmation() }
        bindOptionalScanButtons()
        bindFilterTabs()
        // Shows cached items first, so the list is filled while any scan started below runs.
        restoreAndRender("onCreate")

        if (startScan) {
            scanAndRender()
        }
    }

    private fun bindOptionalScanButtons() {
        val scanIds = listOf(
            "v2_inbox_scan",
            "v2_scan",
            "v2_scan_action",
            "v2_refresh",
            "v2_btn_scan"
        )

        // Looked up by name so layouts without some of these ids still work; getIdentifier returns
        // 0 for a missing id, and that id is skipped.
        scanIds.forEach { idName ->
            val resId = resources.getIdentifier(idName, "id", packageName)
            if (resId != 0) {
                findViewById<View>(resId)?.setOnClickListener {
                    scanAndRender(forceToast = true)
                }
            }
        }

        val selectAllId = resources.getIdentifier("v2_select_all", "id", packageName)
        if (selectAllId != 0) {
            findViewById<View>(selectAllId)?.setOnClickListener {
                // Toggles: deselects all when every visible item is already selected, otherwise selects all.
                val items = filteredItems()
                // Only visible (filtered) items change; selections hidden by the current tab stay
                // as they are. With an empty filtered list shouldSelect is false and nothing
                // changes.
                val shouldSelect = items.isNotEmpty() && items.all { it.id in V2AudioRepository.selectedIds }
                items.forEach { V2AudioRepository.select(it.id, !shouldSelect) }
                render()
            }
        }
    }

    private fun bindFilterTabs() {
        bindFilterTab(R.id.v2_tab_all, InboxFilter.ALL)
        bindFilterTab(R.id.v2_tab_new, InboxFilter.NEW)
        bindFilterTab(R.id.v2_tab_not_processed, InboxFilter.NOT_PROCESSED)
        bindFilterTab(R.id.v2_tab_processed, InboxFilter.PROCESSED)
        updateFilterTabs()
    }

    private fun bindFilterTab(id: Int, filter: InboxFilter) {
        findViewById<TextView?>(id)?.apply {
            isClickable = true
            isFocusable = true
            // Keeps each tab at least 48dp tall as a touch target.
            minHeight = V2Ui.dp(this@ScannedAudioInboxV2Activity, 48)
            setOnClickListener {
                // render refilters the list and calls updateFilterTabs, which restyles the newly
                // active tab.
                currentFilter = filter
                render()
            }
        }
    }

    private fun filteredItems(): List<V2AudioItem> {
        // The NOT_PROCESSED and PROCESSED groupings must match the counts in renderStats, or tab
        // labels will disagree with the list shown.
        return V2AudioRepository.audioItems.filter { item ->
            when (currentFilter) {
                InboxFilter.ALL -> true
                InboxFilter.NEW -> item.status == V2AudioStatus.NEW
                InboxFilter.NOT_PROCESSED -> item.status == V2AudioStatus.NOT_PROCESSED ||
                    item.status == V2AudioStatus.QUEUED ||
                    item.status == V2AudioStatus.IN_PROGRESS ||
                    item.status == V2AudioStatus.FAILED ||
                    item.status == V2AudioStatus.REFUNDED
                InboxFilter.PROCESSED -> item.status == V2AudioStatus.COMPLETED ||
                    item.status == V2AudioStatus.LOW_CONFIDENCE_DONE
            }
        }
    }

    private fun updateFilterTabs() {
        val selectedColor = getColor(R.color.v2_text_primary)
        val inactiveColor = getColor(R.color.v2_text_secondary)

        updateFilterTab(selectedColor, inactiveColor, R.id.v2_tab_all, InboxFilter.ALL)
        updateFilterTab(selectedColor, inactiveColor, R.id.v2_tab_new, InboxFilter.NEW)
        updateFilterTab(selectedColor, inactiveColor, R.id.v2_tab_not_processed, InboxFilter.NOT_PROCESSED)
        updateFilterTab(selectedColor, inactiveColor, R.id.v2_tab_processed, InboxFilter.PROCESSED)
    }

    private fun updateFilterTab(selectedColor: Int, inactiveColor: Int, id: Int, filter: InboxFilter) {
        findViewById<TextView?>(id)?.let { tab ->
            val active = currentFilter == filter
            tab.setTextColor(if (active) selectedColor else inactiveColor)
            tab.typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            if (active) {
                tab.setBackgroundResource(R.drawable.v2_tab_selected)
            } else {
                tab.background = null
            }
            // Inactive tabs are slightly faded, in addition to the colour and weight change.
            tab.alpha = if (active) 1f else 0.86f
        }
    }

    /**
     * Carries the forceToast choice across the permission dialog, since the scan resumes in
     * onRequestPermissionsResult.
     */
    private var pendingForceToastAfterPermission = false
    /**
     * Must match the code passed to requestAudioRead so the result is recognised below.
     */
    private val audioScanPermissionRequestCode = 17252

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any other request code are left to the superclass only.
        if (requestCode != audioScanPermissionRequestCode) return

        val forceToast = pendingForceToastAfterPermission
        pendingForceToastAfterPermission = false

        // Only the first grant result is checked, and hasAudioRead re-checks the actual permission
        // before scanning.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (granted && TelnetiaRuntimePermissionFirewall.hasAudioRead(this)) {
            scanAndRender(forceToast = forceToast)
        } else {
            Toast.makeText(
                this,
                "Music and audio permission is required to scan recordings.",
                Toast.LENGTH_LONG
            ).show()
            render()
        }
    }

    /**
     * Either requests permission and returns (the scan resumes after the result), or launches the
     * scan. forceToast adds start and finish toasts for user-triggered scans.
     */
    private fun scanAndRender(forceToast: Boolean = false) {
        if (!TelnetiaRuntimePermissionFirewall.hasAudioRead(this)) {
            pendingForceToastAfterPermission = forceToast
            TelnetiaRuntimePermissionFirewall.requestAudioRead(this, audioScanPermissionRequestCode)
            Toast.makeText(
                this,
                "Allow Music and audio permission to scan recordings.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (forceToast) {
            Toast.makeText(
                this,
                "Scanning device audio…",
                Toast.LENGTH_SHORT
            ).show()
        }

        // Runs on lifecycleScope, so the work is cancelled with the activity; save and render wait
        // until the scan call returns.
        lifecycleScope.launch {
            V2AudioRepository.scanDeviceAudio(this@ScannedAudioInboxV2Activity)
            // Persists the new items before render, because render restores from the disk cache
            // first.
            V2AudioInboxDiskCache.safeSaveRepository(this@ScannedAudioInboxV2Activity, "v15b_after_scan")
            render()
            if (forceToast) {
                Toast.makeText(
                    this@ScannedAudioInboxV2Activity,
                    "Scan complete: ${V2AudioRepository.audioItems.size} audio files",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Runs at once, before the launched scan finishes, so the list reflects current data
        // without waiting.
        render()
    }

    private var currentFilter: InboxFilter = InboxFilter.ALL

    private enum class InboxFilter { ALL, NEW, NOT_PROCESSED, PROCESSED }

    /**
     * Each call restores from disk, clears the list and rebuilds every row, so the cost grows with
     * the item count and with every toggle.
     */
    fun render() {
        V2AudioInboxDiskCache.restoreIntoRepository(this)
        list.removeAllViews()
        val items = filteredItems()

        if (items.isEmpty()) {
            list.addView(TextView(this).apply {
                text = when (currentFilter) {
                    InboxFilter.ALL -> "No audio found yet. Tap Scan to search this device."
                    InboxFilter.NEW -> "No new audio files found."
                    InboxFilter.NOT_PROCESSED -> "No pending audio files."
                    InboxFilter.PROCESSED -> "No processed calls yet. Process audio to unlock transcript and AI tabs."
                }
                textSize = 15f
                setTextColor(getColor(R.color.v2_text_secondary))
                setPadding(V2Ui.dp(this@ScannedAudioInboxV2Activity, 16), V2Ui.dp(this@ScannedAudioInboxV2Activity, 18), V2Ui.dp(this@ScannedAudioInboxV2Activity, 16), V2Ui.dp(this@ScannedAudioInboxV2Activity, 18))
                background = ColorDrawable(Color.TRANSPARENT)
            })
        } else {
            // Selection state is read per row from selectedIds at build time; each toggle
            // re-renders the whole list.
            items.forEach { item ->
                list.addView(V2Ui.inboxItemRow(
                    this,
                    item,
                    item.id in V2AudioRepository.selectedIds,
                    {
                        // Flips membership: a selected id is deselected, an unselected one is
                        // selected.
                        V2AudioRepository.select(item.id, item.id !in V2AudioRepository.selectedIds)
                        render()
                    },
                    {
                        // openItem runs before the player starts, which receives the id as the
                        // audio_id extra.
                        V2AudioRepository.openItem(item.id)
                        startActivity(Intent(this, TranscriptPlayerV2Activity::class.java).putExtra("audio_id", item.id))
                    }
                ))
            }
        }

        renderStats()
        updateFilterTabs()
    }

    private fun renderStats() {
        val stats = V2AudioRepository.stats()
        selectedCount.text = "${stats.selected} selected"
        estimatedCredits.text = "• Cost: ${stats.selectedCredits} cr"
        // With nothing selected the button is dimmed and disabled; showProcessConfirmation also
        // rejects an empty selection.
        reviewButton.alpha = if (stats.selected == 0) 0.45f else 1f
        reviewButton.isEnabled = stats.selected > 0

        // Counts span all items regardless of the active tab, so every tab label stays accurate.
        val newCount = V2AudioRepository.audioItems.count { it.status == V2AudioStatus.NEW }
        val notProcessedCount = V2AudioRepository.audioItems.count {
            it.status == V2AudioStatus.NOT_PROCESSED ||
                it.status == V2AudioStatus.QUEUED ||
                it.status == V2AudioStatus.IN_PROGRESS ||
                it.status == V2AudioStatus.FAILED ||
                it.status == V2AudioStatus.REFUNDED
        }
        val processedCount = V2AudioRepository.audioItems.count {
            it.status == V2AudioStatus.COMPLETED || it.status == V2AudioStatus.LOW_CONFIDENCE_DONE
        }

        // The All count comes from stats.total, while the other counts are computed here.
        findViewById<TextView?>(R.id.v2_tab_all)?.text = "All   ${stats.total}"
        findViewById<TextView?>(R.id.v2_tab_new)?.text = "New   $newCount"
        findViewById<TextView?>(R.id.v2_tab_not_processed)?.text = "Not Processed   $notProcessedCount"
        findViewById<TextView?>(R.id.v2_tab_processed)?.text = "Processed   $processedCount"
    }

    private fun applySheetInsets(content: View) {
        val target = content.findViewById<View?>(R.id.v2_sheet_root) ?: content
        // Captured once so repeated inset dispatches do not stack. For example, 16px initial
        // padding, a 48px navigation bar and 24dp (72px at 3x density) always give 136px, never a
        // growing value.
        val initialPadding = target.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(target) { view, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                initialPadding + systemInsets.bottom + V2Ui.dp(this@ScannedAudioInboxV2Activity, 24)
            )
            insets
        }
        // Asks for an insets pass so the listener runs even if insets were already dispatched.
        ViewCompat.requestApplyInsets(target)
    }

    private fun showProcessConfirmation() {
        val selected = V2AudioRepository.selectedItems()
        // Guards the case where selection was cleared after the button was enabled.
        if (selected.isEmpty()) {
            Toast.makeText(this, "Select at least one audio file", Toast.LENGTH_SHORT).show()
            return
        }

        val dialog = BottomSheetDialog(this)
        val content = layoutInflater.inflate(R.layout.v2_sheet_process_confirmation, null)
        dialog.setContentView(content)
        applySheetInsets(content)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        content.findViewById<TextView>(R.id.v2_sheet_selected_title).text = "Selected files (${selected.size})"
        val fileList = content.findViewById<LinearLayout>(R.id.v2_sheet_file_list)
        fileList.removeAllViews()
        selected.forEach { fileList.addView(V2Ui.sheetFileRow(this, it)) }
        // Computed once and shown both in the credits field and on the confirm button, so the two
        // always agree.
        val credits = V2AudioRepository.estimateCredits()
        content.findViewById<TextView>(R.id.v2_sheet_duration).text = V2AudioRepository.formatDuration(V2AudioRepository.estimateDurationSeconds())
        content.findViewById<TextView>(R.id.v2_sheet_credits).text = credits.toString()
        content.findViewById<TextView>(R.id.v2_sheet_credits_math).text = V2AudioRepository.creditMath()
        // The wallet label is optional; layouts without the balance view skip it.
        content.findViewById<TextView?>(R.id.v2_sheet_balance)?.let { WalletBinder.bindTextView(it, "Wallet: %d cr") }
        content.findViewById<TextView>(R.id.v2_sheet_process).text = "✦  Confirm  ·  $credits cr"
        content.findViewById<View>(R.id.v2_sheet_cancel).setOnClickListener { dialog.dismiss() }
        content.findViewById<View>(R.id.v2_sheet_process).setOnClickListener {
            // prepareProcessing runs before the queue screen starts, so the queue sees the
            // prepared selection.
            V2AudioRepository.prepareProcessing()
            dialog.dismiss()
            startActivity(Intent(this, ProcessingQueueV2Activity::class.java))
        }
        dialog.show()
    }

    private fun restoreAndRender(reason: String) {
        // Restore errors are swallowed separately so render still runs; render itself restores
        // again.
        runCatching {
            V2AudioInboxDiskCache.restoreIntoRepository(this)
        }
        runCatching { render() }
    }

    override fun onResume() {
        super.onResume()
        restoreAndRender("onResume")
    }

    override fun onPause() {
        // Saved on both pause and stop so state survives however the activity leaves the
        // foreground.
        V2AudioInboxDiskCache.safeSaveRepository(this, "v10_13_onPause")
        super.onPause()
    }

    override fun onStop() {
        V2AudioInboxDiskCache.safeSaveRepository(this, "v10_13_onStop")
        super.onStop()
    }

    override fun onDestroy() {
        TelnetiaScanRefreshBus.unregister(scanBusListener)
        // Drops a recreate still pending, so it never runs on this destroyed instance.
        refreshHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun refreshInboxAfterBackgroundScan() {
        val done = TelnetiaScanRefreshBus.lastScanDoneAt(this)
        // Ignores a non-positive timestamp and one already handled. For example, two bus callbacks
        // both reporting 1700 cause only one recreate.
        if (done <= 0L || done == lastSeenScanDoneAt) return
        lastSeenScanDoneAt = done
        // Waits 250 ms, then recreates to rebuild from the freshly saved cache; runCatching
        // absorbs a recreate failure.
        refreshHandler.postDelayed({
            runCatching { recreate() }
        }, 250L)
    }

    companion object {
        const val EXTRA_AUTO_SHOW_PROCESS = "extra_auto_show_process"
        const val EXTRA_PROCESS_SINGLE_ID = "extra_process_single_id"
        const val EXTRA_PROCESS_SINGLE_NAME = "extra_process_single_name"
    }
}
