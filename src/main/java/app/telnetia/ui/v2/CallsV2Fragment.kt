/*
 * Shows the calls tab: a summary card for the scanned-audio inbox and a list of up to five recent
 * recordings, each opening a transcript player. Rows are read from V2AudioRepository after the
 * disk cache is restored into it, and loadRecent then asks the backend for the queue in a
 * coroutine and redraws. Bus events and onResume both go through refreshInboxCard, which rewrites
 * the card subtitle and the list. The bus listener is removed and pending handler posts are
 * dropped in onDestroyView.
 */
package app.telnetia.ui.v2

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.telnetia.R
import app.telnetia.growth.TelnetiaV38AdaptiveJourney
import app.telnetia.scan.TelnetiaScanBackgroundUx
import app.telnetia.scan.TelnetiaScanRefreshBus
import kotlinx.coroutines.launch

class CallsV2Fragment : BaseV2Fragment() {

    override fun layoutRes(): Int = R.layout.v2_fragment_calls

    /**
     * The view is drawn at once from cached data by renderRecent, then drawn again by loadRecent
     * after the backend refresh, so the list can change shortly after the tab opens.
     */
    override fun onViewCreated(v: View, s: Bundle?) {
        super.onViewCreated(v, s)
        runCatching { V2AudioInboxDiskCache.restoreIntoRepository(requireContext()) }
        TelnetiaScanRefreshBus.register(scanBusListener)
        runCatching { V2AudioInboxDiskCache.restoreIntoRepository(requireContext()) }
        v.findViewById<View>(R.id.v2_open_full_inbox)?.setOnClickListener {
            // When toastIfWaiting returns true the card is redrawn first, tagged with where the
            // tap came from; the inbox activity opens in either case.
            if (TelnetiaInboxNavigationFeedback.toastIfWaiting(requireContext(), true)) {
                refreshInboxCard("scan_button_waiting")
            }
            // Only the full-inbox button reports a user-started scan; the summary card below just
            // navigates.
            TelnetiaScanBackgroundUx.onUserStartedScan(requireContext())
            startActivity(Intent(requireContext(), ScannedAudioInboxV725Activity::class.java))
        }
        v.findViewById<View>(R.id.v2_card_inbox_summary)?.setOnClickListener {
            if (TelnetiaInboxNavigationFeedback.toastIfWaiting(requireContext(), true)) {
                refreshInboxCard("summary_card_waiting")
            }
            startActivity(Intent(requireContext(), ScannedAudioInboxV725Activity::class.java))
        }
        renderRecent(v)
        loadRecent(v)
        refreshInboxCard("onViewCreated")
    }

    /**
     * Keeps the label text from the layout, captured on the first render only, so it can be put
     * back after the empty-state message has replaced it.
     */
    private var recentLabelDefaultText: CharSequence? = null

    private fun renderRecent(v: View) {
        val list = v.findViewById<LinearLayout>(R.id.v2_recent_list) ?: return
        val label = v.findViewById<TextView>(R.id.v2_recent_label)
        if (recentLabelDefaultText == null) recentLabelDefaultText = label?.text
        list.removeAllViews()
        runCatching { V2AudioInboxDiskCache.restoreIntoRepository(requireContext()) }
        // Items with any status other than completed, in progress or queued are left out, and at
        // most five are shown, in repository order.
        val items = V2AudioRepository.audioItems.filter {
            it.status == V2AudioStatus.COMPLETED ||
                it.status == V2AudioStatus.IN_PROGRESS ||
                it.status == V2AudioStatus.QUEUED
        }
        // With nothing to list, the label shows a prompt and a rescue view is added into the
        // emptied list instead of rows.
        if (items.isEmpty()) {
            label?.visibility = View.VISIBLE
            label?.text = "Start with a sample or scan your recordings"
            runCatching {
                TelnetiaV38AdaptiveJourney.addEmptyInboxRescue(
                    requireContext(),
                    list,
                    "calls_tab_empty"
                )
            }
            return
        }
        label?.visibility = View.VISIBLE
        label?.text = recentLabelDefaultText
        for (item in items.take(5)) {
            list.addView(
                V2Ui.inboxItemRow(
                    ctx = requireContext(),
                    item = item,
                    emphasized = false,
                    onOpen = { openTranscript(item) },
                    onMore = { openTranscript(item) }
                )
            )
        }
    }

    private fun openTranscript(item: V2AudioItem) {
        val intent = Intent(requireContext(), TranscriptPlayerV2Activity::class.java)
        // The item name is sent as both audio_name and contact_name.
        intent.putExtra("audio_id", item.id)
        intent.putExtra("audio_name", item.name)
        intent.putExtra("contact_name", item.name)

        // Null or non-positive ids are not put in the intent; a positive transcriptId is sent
        // under both local_id and transcript_id.
        item.transcriptId
            ?.takeIf { it > 0L }
            ?.let {
                intent.putExtra("local_id", it)
                intent.putExtra("transcript_id", it)
            }

        item.serverTranscriptId
            ?.takeIf { it > 0L }
            ?.let {
                intent.putExtra("server_transcript_id", it)
            }

        startActivity(intent)
    }

    private fun loadRecent(v: View) {
        // Restore and refresh failures are swallowed, so the list is still redrawn into the view
        // captured at launch.
        lifecycleScope.launch {
            runCatching { V2AudioInboxDiskCache.restoreIntoRepository(requireContext()) }
            runCatching { V2AudioRepository.refreshQueueFromBackend(requireContext()) }
            runCatching { V2AudioInboxDiskCache.restoreIntoRepository(requireContext()) }
            renderRecent(v)
        }
    }

    private var lastSeenScanDoneAt = 0L
    private val recreateHandler = Handler(Looper.getMainLooper())

    private val scanBusListener: () -> Unit = {
        refreshInboxCard("scan_bus")
    }

    override fun onResume() {
        super.onResume()
        refreshInboxCard("onResume")
    }

    override fun onDestroyView() {
        TelnetiaScanRefreshBus.unregister(scanBusListener)
        // Clears any pending delayed recreate so it cannot run after the view is gone.
        recreateHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private fun recreateAfterNewScan() {
        val ctx = context ?: return
        val doneAt = TelnetiaScanRefreshBus.lastScanDoneAt(ctx)
        // A timestamp of zero or below, or one equal to the last handled value, returns early; for
        // example, doneAt 5000 after lastSeenScanDoneAt 5000 does nothing.
        if (doneAt <= 0L || doneAt == lastSeenScanDoneAt) return
        lastSeenScanDoneAt = doneAt
        // Recreate the activity once for each newly finished scan.
        recreateHandler.postDelayed({ runCatching { requireActivity().recreate() } }, 300L)
    }

    private fun refreshInboxCard(reason: String) {
        // Without a view there is nothing to update, and each step runs in runCatching so a failed
        // subtitle update does not stop the list redraw.
        val root = view ?: return
        runCatching { V2AudioInboxDiskCache.restoreIntoRepository(requireContext()) }
        runCatching {
            root.findViewById<TextView>(R.id.v2_inbox_summary_text)?.text =
                TelnetiaInboxNavigationFeedback.cardSubtitle(requireContext())
        }
        runCatching { renderRecent(root) }
    }
}
