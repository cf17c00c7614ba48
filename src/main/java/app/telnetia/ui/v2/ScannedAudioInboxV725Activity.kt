package app.telnetia.ui.v2

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.telnetia.R
import app.telnetia.permissions.TelnetiaRuntimePermissionFirewall
import app.telnetia.scan.TelnetiaScanBackgroundUx
import app.telnetia.scan.TelnetiaScanRefreshBus
import app.telnetia.ux.TelnetiaUxRuntimeFix
import app.telnetia.wallet.WalletBinder
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The audio inbox: the recordings [V2AudioScanner] finds on the device, listed from
 * [V2AudioRepository] with their time, duration, size and credit cost. The user searches by name,
 * filters by processing state, selects rows and confirms processing in a bottom sheet that shows
 * the files, their total duration and credits and the wallet balance; confirming queues the
 * selection and hands over to the processing queue screen.
 *
 * Opening it scans unless the `telnetia_start_scan` / `start_scan` extra says false; without audio
 * read access the permission screen takes over. The scan runs on a worker thread and comes back
 * through [ScanResultCompletion].
 */
class ScannedAudioInboxV725Activity : BaseV2Activity() {
    override fun layoutRes(): Int = R.layout.v2_activity_scanned_audio_inbox

    /** Ids of the selected rows: the repository's own selection, which the confirm sheet and processing read. */
    val selected: MutableSet<String> get() = V2AudioRepository.selectedIds

    /** Name filter typed into the search box (set by [SearchTextWatcher]); blank shows every row. */
    var searchQuery: String = ""

    /** True while a scan started here is running; cleared by [ScanResultCompletion]. */
    var scanRunning: Boolean = false

    private var filter = InboxFilter.ALL
    private var scanStatus = ""
    private var scannedOnce = false

    private lateinit var list: LinearLayout
    private lateinit var selectedCount: TextView
    private lateinit var estimatedCredits: TextView
    private lateinit var reviewButton: TextView
    private var statusView: TextView? = null

    /** A scan finished elsewhere (the background rescan) redraws the rows it brought. */
    private val scanBusListener: () -> Unit = {
        if (!isFinishing && !isDestroyed) refresh()
    }

    private enum class InboxFilter { ALL, NEW, NOT_PROCESSED, PROCESSED }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }

        // "telnetia_start_scan" wins; "start_scan" is read only when the first extra is absent.
        val startScan = intent.getBooleanExtra("telnetia_start_scan", intent.getBooleanExtra("start_scan", true))
        // Without audio read access the permission screen opens (carrying the scan flag) and this
        // screen closes before any view is bound.
        if (!TelnetiaRuntimePermissionFirewall.requireAudioReadOrGate(this, startScan)) {
            finish()
            return
        }

        list = findViewById(R.id.v2_inbox_list)
        selectedCount = findViewById(R.id.v2_selected_count)
        estimatedCredits = findViewById(R.id.v2_estimated_credits)
        reviewButton = findViewById(R.id.v2_review_process)
        statusView = findViewById(R.id.v2_scan_status)

        findViewById<View?>(R.id.v2_back)?.setOnClickListener { finish() }
        findViewById<View?>(R.id.v2_inbox_scan)?.setOnClickListener { startScan(userStarted = true) }
        reviewButton.setOnClickListener { showProcessConfirmation() }
        findViewById<EditText?>(R.id.v2_search_input)?.let { it.addTextChangedListener(SearchTextWatcher(it, this)) }
        bindFilterTab(R.id.v2_tab_all, InboxFilter.ALL)
        bindFilterTab(R.id.v2_tab_new, InboxFilter.NEW)
        bindFilterTab(R.id.v2_tab_not_processed, InboxFilter.NOT_PROCESSED)
        bindFilterTab(R.id.v2_tab_processed, InboxFilter.PROCESSED)
        // A notification about new audio opens the inbox on the New tab ("focus_filter" = "new").
        intent.getStringExtra("focus_filter")?.let { name ->
            InboxFilter.values().firstOrNull { it.name.equals(name, ignoreCase = true) }?.let { filter = it }
        }

        TelnetiaScanRefreshBus.register(scanBusListener)
        // Rows saved by an earlier visit show at once, while the new scan runs.
        runCatching { V2AudioInboxDiskCache.restoreIntoRepository(this) }
        refresh()
        handleIncomingSingleProcessIntent()
        if (startScan) startScan(userStarted = false)
    }

    override fun onResume() {
        super.onResume()
        // Statuses change while the user is away (processing, player), so the rows are redrawn.
        if (::list.isInitialized) refresh()
    }

    override fun onPause() {
        V2AudioInboxDiskCache.safeSaveRepository(this, "v725_onPause")
        super.onPause()
    }

    override fun onDestroy() {
        TelnetiaScanRefreshBus.unregister(scanBusListener)
        super.onDestroy()
    }

    private fun bindFilterTab(id: Int, tabFilter: InboxFilter) {
        findViewById<TextView?>(id)?.apply {
            isClickable = true
            isFocusable = true
            minHeight = V2Ui.dp(this@ScannedAudioInboxV725Activity, 48)
            setOnClickListener {
                filter = tabFilter
                refresh()
            }
        }
    }

    /**
     * Starts a scan on a worker thread unless one is running. A scan the user asked for (the Scan
     * button, the empty view) also gets the "scan started" toast and the run-in-background offer.
     */
    private fun startScan(userStarted: Boolean) {
        if (scanRunning) return
        if (userStarted) TelnetiaScanBackgroundUx.onUserStartedScan(this)
        scanRunning = true
        showScanStatus("🔎 Scanning device audio…")
        val appContext = applicationContext
        Thread({
            val result = runCatching { V2AudioScanner.scan(appContext) }
            runOnUiThread(ScanResultCompletion(this, result))
        }, "telnetia-inbox-scan").start()
    }

    /** Shows [message] as the scan status line now, and marks that a scan has reported. */
    fun showScanStatus(message: String) {
        scanStatus = message
        if (!scanRunning) scannedOnce = true
        statusView?.apply {
            text = message
            visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        }
        // The empty view shows the scan state too, so it is redrawn with the new message.
        if (::list.isInitialized && allItems().isEmpty()) refresh()
    }

    /** Writes each filter tab's label with its row count and highlights the active one. */
    fun renderFilterChips() {
        val items = allItems()
        val activeColor = getColor(R.color.v2_text_primary)
        val inactiveColor = getColor(R.color.v2_text_secondary)
        InboxFilter.values().forEach { tabFilter ->
            val tab = findViewById<TextView?>(tabId(tabFilter)) ?: return@forEach
            val count = items.count { matches(it, tabFilter) }
            tab.text = "${tabLabel(tabFilter)}   $count"
            val active = tabFilter == filter
            tab.setTextColor(if (active) activeColor else inactiveColor)
            tab.typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            if (active) tab.setBackgroundResource(R.drawable.v2_tab_selected) else tab.background = null
        }
    }

    /** Redraws the rows for the current filter and search, the selection totals and the tab counts. */
    fun refresh() {
        list.removeAllViews()
        val all = allItems()
        val query = searchQuery.trim()
        val shown = all.filter { matches(it, filter) && (query.isEmpty() || it.name.contains(query, ignoreCase = true)) }

        when {
            all.isEmpty() -> list.addView(V725GuidedEmptyScanView(this).apply {
                setState(scanRunning, scanStatus, scannedOnce)
                onStartScan = { startScan(userStarted = true) }
            })
            shown.isEmpty() -> list.addView(TextView(this).apply {
                text = when {
                    query.isNotEmpty() -> "No audio matches “$query”."
                    filter == InboxFilter.NEW -> "No new audio files found."
                    filter == InboxFilter.NOT_PROCESSED -> "No pending audio files."
                    filter == InboxFilter.PROCESSED -> "No processed calls yet. Process audio to unlock transcript and AI tabs."
                    else -> "No audio found yet. Tap Scan to search this device."
                }
                textSize = 15f
                setTextColor(getColor(R.color.v2_text_secondary))
                val pad = V2Ui.dp(this@ScannedAudioInboxV725Activity, 16)
                setPadding(pad, pad, pad, pad)
                background = ColorDrawable(Color.TRANSPARENT)
            })
            else -> shown.forEach { item ->
                list.addView(V2Ui.inboxItemRow(
                    this,
                    item,
                    item.id in selected,
                    RowSelectionToggle(this, item),
                    OpenTranscriptAction(this, item),
                ))
            }
        }

        val stats = V2AudioRepository.stats()
        selectedCount.text = "${stats.selected} selected"
        estimatedCredits.text = "• Cost: ${stats.selectedCredits} cr"
        reviewButton.alpha = if (stats.selected == 0) 0.45f else 1f
        reviewButton.isEnabled = stats.selected > 0
        renderFilterChips()
    }

    /**
     * Opens the transcript player for [item]. The player is started by class name because it is
     * built with the processing screens; the item is marked active first, as the player reads it.
     */
    fun openTranscript(item: V2AudioItem) {
        V2AudioRepository.openItem(item.id)
        val intent = Intent().setClassName(this, TRANSCRIPT_PLAYER)
            .putExtra("audio_id", item.id)
            .putExtra("audio_name", item.name)
        item.transcriptId?.takeIf { it > 0L }?.let {
            intent.putExtra("local_id", it)
            intent.putExtra("transcript_id", it)
        }
        item.serverTranscriptId?.takeIf { it > 0L }?.let { intent.putExtra("server_transcript_id", it) }
        startActivity(intent)
    }

    /**
     * Handles the "process this one file" request other screens send (the audio detail screen):
     * once the file is among the rows, it becomes the only selection and, with
     * [EXTRA_AUTO_SHOW_PROCESS], the confirm sheet opens. The request is dropped once handled; a
     * file not listed yet waits for the scan to finish, which calls this again.
     */
    fun handleIncomingSingleProcessIntent() {
        val id = intent?.getStringExtra(EXTRA_PROCESS_SINGLE_ID)?.takeIf { it.isNotBlank() } ?: return
        val name = intent?.getStringExtra(EXTRA_PROCESS_SINGLE_NAME)
        val all = allItems()
        val item = all.firstOrNull { it.id == id } ?: name?.let { n -> all.firstOrNull { it.name == n } } ?: return
        intent.removeExtra(EXTRA_PROCESS_SINGLE_ID)
        V2AudioRepository.selectOnly(item.id)
        refresh()
        if (intent.getBooleanExtra(EXTRA_AUTO_SHOW_PROCESS, false)) showProcessConfirmation()
    }

    private fun showProcessConfirmation() {
        val chosen = V2AudioRepository.selectedItems()
        if (chosen.isEmpty()) {
            Toast.makeText(this, "Select at least one audio file", Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = BottomSheetDialog(this)
        val content = layoutInflater.inflate(R.layout.v2_sheet_process_confirmation, null)
        dialog.setContentView(content)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        content.findViewById<TextView>(R.id.v2_sheet_selected_title).text = "Selected files (${chosen.size})"
        val fileList = content.findViewById<LinearLayout>(R.id.v2_sheet_file_list)
        fileList.removeAllViews()
        chosen.forEach { fileList.addView(V2Ui.sheetFileRow(this, it)) }
        // Computed once when the sheet opens; the same value fills the credits field and the
        // confirm label.
        val credits = V2AudioRepository.estimateCredits()
        content.findViewById<TextView>(R.id.v2_sheet_duration).text =
            V2AudioRepository.formatDuration(V2AudioRepository.estimateDurationSeconds())
        content.findViewById<TextView>(R.id.v2_sheet_credits).text = credits.toString()
        content.findViewById<TextView>(R.id.v2_sheet_credits_math).text = V2AudioRepository.creditMath()
        content.findViewById<TextView?>(R.id.v2_sheet_balance)?.let { WalletBinder.bindTextView(it, "Wallet: %d cr") }
        content.findViewById<TextView>(R.id.v2_sheet_process).text = "✦  Confirm  ·  $credits cr"
        content.findViewById<View>(R.id.v2_sheet_cancel).setOnClickListener { dialog.dismiss() }
        content.findViewById<View>(R.id.v2_sheet_process).setOnClickListener {
            // The selection is queued before the queue screen opens, so it starts with it.
            V2AudioRepository.prepareProcessing()
            V2AudioInboxDiskCache.safeSaveRepository(this, "v725_confirm")
            dialog.dismiss()
            startActivity(Intent(this, ProcessingQueueV2Activity::class.java).putExtra("from_process", true))
        }
        dialog.show()
    }

    /** A snapshot of the rows, taken under the list's lock because scans replace it from another thread. */
    private fun allItems(): List<V2AudioItem> =
        synchronized(V2AudioRepository.audioItems) { V2AudioRepository.audioItems.toList() }

    /** The row count of the Not Processed tab. */
    fun notProcessedCount(): Int = allItems().count { matches(it, InboxFilter.NOT_PROCESSED) }

    /**
     * New holds the files the scanner found and nothing has been done with yet; Not Processed holds
     * every row not done yet, new ones included, as well as queued, running and failed ones.
     */
    private fun matches(item: V2AudioItem, tabFilter: InboxFilter): Boolean = when (tabFilter) {
        InboxFilter.ALL -> true
        InboxFilter.NEW -> item.status == V2AudioStatus.NEW
        InboxFilter.NOT_PROCESSED -> item.status == V2AudioStatus.NEW ||
            item.status == V2AudioStatus.NOT_PROCESSED ||
            item.status == V2AudioStatus.QUEUED ||
            item.status == V2AudioStatus.IN_PROGRESS ||
            item.status == V2AudioStatus.FAILED ||
            item.status == V2AudioStatus.REFUNDED
        InboxFilter.PROCESSED -> item.status == V2AudioStatus.COMPLETED ||
            item.status == V2AudioStatus.LOW_CONFIDENCE_DONE
    }

    private fun tabId(tabFilter: InboxFilter): Int = when (tabFilter) {
        InboxFilter.ALL -> R.id.v2_tab_all
        InboxFilter.NEW -> R.id.v2_tab_new
        InboxFilter.NOT_PROCESSED -> R.id.v2_tab_not_processed
        InboxFilter.PROCESSED -> R.id.v2_tab_processed
    }

    private fun tabLabel(tabFilter: InboxFilter): String = when (tabFilter) {
        InboxFilter.ALL -> "All"
        InboxFilter.NEW -> "New"
        InboxFilter.NOT_PROCESSED -> "Not Processed"
        InboxFilter.PROCESSED -> "Processed"
    }

    companion object {
        const val EXTRA_AUTO_SHOW_PROCESS = "extra_auto_show_process"
        const val EXTRA_PROCESS_SINGLE_ID = "extra_process_single_id"
        const val EXTRA_PROCESS_SINGLE_NAME = "extra_process_single_name"

        private const val TRANSCRIPT_PLAYER = "app.telnetia.ui.v2.TranscriptPlayerV2Activity"
    }
}
