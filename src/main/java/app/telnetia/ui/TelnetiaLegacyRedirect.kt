/*
 * Each helper calls open with a target class name and tab; open resolves the class by reflection,
 * forwards the caller's extras plus a nav_tab extra, and finishes the calling activity whether or
 * not a class could be loaded.
 */
package app.telnetia.ui

import android.app.Activity
import android.content.Intent
import android.widget.Toast

/** Central redirect from legacy screens to the current activities, falling back to the main screen. */
object TelnetiaLegacyRedirect {
    fun toMainTab(activity: Activity, tab: String = "home", clearTask: Boolean = false) =
        open(activity, "app.telnetia.ui.v2.MainV2Activity", tab, clearTask)

    fun toInbox(activity: Activity) =
        open(activity, "app.telnetia.ui.v2.ScannedAudioInboxV725Activity", "inbox", false)

    fun toProfile(activity: Activity) =
        toMainTab(activity, "profile", false)

    fun toSearch(activity: Activity) =
        toMainTab(activity, "search", false)

    fun open(activity: Activity, className: String, navTab: String? = null, clearTask: Boolean = false) {
        val clazz = runCatching { Class.forName(className) }.getOrNull()
            ?: runCatching { Class.forName("app.telnetia.ui.v2.MainV2Activity") }.getOrNull()
        if (clazz == null) {
            Toast.makeText(activity, "Telnetia screen unavailable", Toast.LENGTH_SHORT).show()
            activity.finish()
            return
        }
        val i = Intent(activity, clazz)
        // Copies all extras from the intent that opened the legacy screen; a failure here is
        // ignored and the redirect continues.
        runCatching { i.putExtras(activity.intent) }
        if (navTab != null) i.putExtra("nav_tab", navTab)
        // clearTask starts a fresh task; otherwise CLEAR_TOP with SINGLE_TOP reuses an existing
        // instance in the stack.
        if (clearTask) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        else i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(i)
        activity.finish()
        // Zero animations make the swap from the finished screen to the target appear instant.
        activity.overridePendingTransition(0, 0)
    }
}
