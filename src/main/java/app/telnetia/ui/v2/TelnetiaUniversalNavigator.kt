/*
 * Starts app screens by class name. Each route lists candidate activity class names in preference
 * order and a tab key for the main screen. open, openMainTab and openClassName all pass into
 * openClass. openClass loads the first candidate that exists, falls back to MainV2Activity when
 * none loads, and starts it with the tab as the "nav_tab" extra. Errors are not passed to the
 * caller: a missing class or a failed start shows a short toast naming the screen's label.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * Tolerant internal navigation.
 *
 * Navigation resolves the first available candidate by reflection and degrades to a safe
 * message when no candidate class can be found or started.
 */
object TelnetiaUniversalNavigator {
    /**
     * classCandidates are tried in list order; navTabFallback is sent as "nav_tab" even when a
     * dedicated activity loads, not only when resolution falls back to the main screen.
     */
    enum class Route(val label: String, val classCandidates: List<String>, val navTabFallback: String? = null) {
        HOME("Home", listOf("app.telnetia.ui.v2.MainV2Activity"), "home"),
        INBOX("Inbox", listOf("app.telnetia.ui.v2.ScannedAudioInboxV725Activity", "app.telnetia.ui.v2.MainV2Activity"), "inbox"),
        SEARCH("Search", listOf("app.telnetia.ui.v2.MainV2Activity"), "search"),
        RADAR("Radar", listOf("app.telnetia.ui.v2.MainV2Activity"), "aihub"),
        PROFILE("Profile", listOf("app.telnetia.ui.v2.MainV2Activity"), "profile"),
        SUMMARY("AI Summary", listOf("app.telnetia.ui.v2.AiSummaryV2Activity"), "aihub"),
        COACH("AI Coach", listOf("app.telnetia.ui.v2.AiCoachV2Activity"), "aihub"),
        DEALS("Deal Summaries", listOf("app.telnetia.ui.v2.DealSummariesV2Activity"), "aihub"),
        DEAL_RADAR("Deal Signal Radar", listOf("app.telnetia.ui.v2.DealSignalRadarV2Activity"), "aihub"),
        FOLLOW_UP("Follow-Up Studio", listOf("app.telnetia.ui.v2.FollowUpStudioV2Activity", "app.telnetia.ui.v2.FollowupV2Activity"), "aihub"),
        QUEUE("Processing Queue", listOf("app.telnetia.ui.v2.ProcessingQueueV2Activity"), "inbox"),
        TRANSCRIPT("Transcript", listOf("app.telnetia.ui.v2.TranscriptPlayerV2Activity", "app.telnetia.ui.CallTranscriptV2Activity"), "inbox"),
        TRANSCRIBE("Transcribe", listOf("app.telnetia.ui.v2.ScannedAudioInboxV725Activity", "app.telnetia.ui.v2.AudioScanPermissionV2Activity"), "inbox"),
        PRODUCT("Product Intel", listOf("app.telnetia.ui.v2.ProductIntelligenceV2Activity", "app.telnetia.ui.v2.ProductIntelV725Activity"), "aihub"),
        ACTIONS("Action Board", listOf("app.telnetia.ui.v2.ActionBoardV2Activity"), "aihub"),
        REMINDERS("Reminders", listOf("app.telnetia.ui.v2.ReminderSchedulerV2Activity"), "aihub"),
        TAGS("Smart Tags", listOf("app.telnetia.ui.v2.SmartTagsV2Activity"), "aihub"),
        CUSTOMER_MEMORY("Customer Memory", listOf("app.telnetia.ui.v2.CustomerMemoryV2Activity"), "aihub"),
        EXPORT("Export Center", listOf("app.telnetia.ui.v2.ExportCenterV2Activity"), "aihub"),
        ANALYTICS("Analytics", listOf("app.telnetia.ui.v2.UsageAnalyticsV2Activity"), "aihub"),
        PRIVACY("Privacy", listOf("app.telnetia.ui.v2.PrivacyRedactionV2Activity"), "profile"),
        SECURITY("Security", listOf("app.telnetia.ui.v2.SecurityV2Activity"), "profile"),
        SPEAKER("Speaker Summaries", listOf("app.telnetia.ui.v2.SpeakerSummariesV2Activity"), "aihub"),
        PAYWALL("Credits", listOf("app.telnetia.ui.v2.PaywallV2Activity"), "profile"),
        FOLDERS("Storage", listOf("app.telnetia.ui.FolderPickerActivity"), "profile"),
        PERMISSIONS("Permissions", listOf("app.telnetia.ui.v2.PermissionGateActivity"), "profile")
    }

    fun open(context: Context, route: Route) {
        openClass(context, route.classCandidates, route.navTabFallback, route.label)
    }

    fun openMainTab(context: Context, tab: String) {
        // The tab key doubles as the label, so any toast shows the raw key, e.g. "Screen
        // unavailable: inbox".
        openClass(context, listOf("app.telnetia.ui.v2.MainV2Activity"), tab, tab)
    }

    /**
     * The label defaults to the class name, which then appears in any failure toast.
     */
    fun openClassName(context: Context, className: String, navTab: String? = null, label: String = className) {
        openClass(context, listOf(className), navTab, label)
    }

    private fun openClass(context: Context, candidates: List<String>, navTab: String?, label: String) {
        var opened = false
        var cls: Class<*>? = null
        for (name in candidates) {
            // When Class.forName throws for an absent class, the result becomes null and the next
            // name is tried; the loop stops at the first class that loads.
            cls = runCatching { Class.forName(name) }.getOrNull()
            if (cls != null) break
        }
        // This applies to every call, so even openClassName with an unknown class opens the main
        // screen instead of failing.
        if (cls == null) cls = runCatching { Class.forName("app.telnetia.ui.v2.MainV2Activity") }.getOrNull()
        if (cls == null) {
            Toast.makeText(context, "Screen unavailable: $label", Toast.LENGTH_SHORT).show()
            return
        }
        val requestedIntent = Intent(context, cls).apply {
            // Forward the caller's extras first so the requested tab is not overwritten.
            if (context is Activity) runCatching { putExtras(context.intent) }
            // Because nav_tab is written after the copied extras, a caller started with
            // nav_tab=inbox that opens PROFILE sends nav_tab=profile.
            navTab?.let { putExtra("nav_tab", it) }
            // A non-Activity context has no task to join, and Android requires NEW_TASK to start
            // an activity from it.
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the back
            // stack, finishing the activities above it, and delivers the intent to onNewIntent
            // instead of creating a new copy.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Errors from startActivity, such as ActivityNotFoundException for an undeclared activity,
        // are caught here; opened stays false.
        runCatching {
            context.startActivity(requestedIntent)
            opened = true
        }
        if (!opened) Toast.makeText(context, "Could not open $label", Toast.LENGTH_SHORT).show()
    }
}
