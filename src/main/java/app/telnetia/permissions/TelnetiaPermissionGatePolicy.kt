/*
 * Records in a private SharedPreferences file whether the launch-time permission prompt has been
 * seen or finished, and which permissions have been requested, then uses those flags to decide
 * whether to ask. requestLaunchPermissionsOnce checks shouldShowLaunchGate, writes the seen and
 * asked flags, then calls ActivityCompat.requestPermissions. User-action requests leave the launch
 * flags alone but still record per-permission asked keys. Writes use apply(), so later reads in
 * the same process see them at once.
 */
package app.telnetia.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

import androidx.core.app.ActivityCompat

import app.telnetia.compat.TelnetiaAndroidCompat

object TelnetiaPermissionGatePolicy {
    private const val PREFS = "telnetia_perm_gate"
    private const val KEY_LAUNCH_GATE_SEEN = "launch_gate_seen_v2"
    private const val KEY_NOTIFICATION_ASKED = "notification_asked_v2"
    private const val KEY_LAUNCH_GATE_DONE = "shown"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The context argument is not used; the list comes from TelnetiaAndroidCompat with both flags
     * set to true.
     */
    fun requiredRuntimePermissions(context: Context): List<String> {
        return TelnetiaAndroidCompat.requiredRuntimePermissions(true, true)
    }

    fun isGranted(context: Context, permission: String): Boolean {
        return TelnetiaAndroidCompat.isGranted(context, permission)
    }

    fun missingRuntimePermissions(context: Context): List<String> {
        return requiredRuntimePermissions(context).filterNot { isGranted(context, it) }
    }

    fun shouldShowLaunchGate(context: Context): Boolean {
        val p = prefs(context)
        // Either the done flag or the seen flag suppresses the gate, so it shows at most once
        // until the preferences are cleared, and only while something is still ungranted.
        if (p.getBoolean(KEY_LAUNCH_GATE_DONE, false)) return false
        if (p.getBoolean(KEY_LAUNCH_GATE_SEEN, false)) return false
        return missingRuntimePermissions(context).isNotEmpty()
    }

    fun markLaunchGateSeen(context: Context) {
        prefs(context).edit().putBoolean(KEY_LAUNCH_GATE_SEEN, true).apply()
    }

    fun markLaunchGateDone(context: Context) {
        // The missing list is computed before any write, so only permissions still ungranted at
        // this moment get asked markers.
        val missing = missingRuntimePermissions(context)
        val p = prefs(context).edit()
            .putBoolean(KEY_LAUNCH_GATE_SEEN, true)
            .putBoolean(KEY_LAUNCH_GATE_DONE, true)
        // The key is "asked_" plus the permission name, the same key hasAskedPermission reads.
        missing.forEach { perm -> p.putBoolean("asked_$perm", true) }
        if (missing.contains(Manifest.permission.POST_NOTIFICATIONS)) p.putBoolean(KEY_NOTIFICATION_ASKED, true)
        p.apply()
    }

    fun markPermissionsAsked(context: Context, permissions: Iterable<String>) {
        val list = permissions.distinct().toList()
        val p = prefs(context).edit()
        list.forEach { perm -> p.putBoolean("asked_$perm", true) }
        if (list.contains(Manifest.permission.POST_NOTIFICATIONS)) p.putBoolean(KEY_NOTIFICATION_ASKED, true)
        p.apply()
    }

    fun hasAskedPermission(context: Context, permission: String): Boolean {
        return prefs(context).getBoolean("asked_$permission", false)
    }

    /**
     * Returns true only when a system request was actually issued; the result arrives in the
     * activity's permission callback with requestCode.
     */
    fun requestLaunchPermissionsOnce(activity: Activity, requestCode: Int): Boolean {
        if (!shouldShowLaunchGate(activity)) return false
        val missing = missingRuntimePermissions(activity)
        // shouldShowLaunchGate already needed something missing, so this branch only runs if a
        // grant landed between the two checks; marking done stops later launches from trying
        // again.
        if (missing.isEmpty()) {
            markLaunchGateDone(activity)
            return false
        }
        // Flags are written before the system request, so the next call returns false however the
        // dialog ends.
        markLaunchGateSeen(activity)
        markPermissionsAsked(activity, missing)
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        return true
    }

    fun requestPermissionsForUserAction(activity: Activity, permissions: Iterable<String>, requestCode: Int): Boolean {
        // Launch-gate flags are not touched here, so this can prompt again on every user action.
        val missing = permissions.distinct().filterNot { isGranted(activity, it) }
        if (missing.isEmpty()) return false
        markPermissionsAsked(activity, missing)
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        return true
    }

    fun requestNotificationForUserAction(activity: Activity, requestCode: Int): Boolean {
        // When the compat helper gives null, nothing is requested and no flags are written.
        val permission = TelnetiaAndroidCompat.notificationPermissionOrNull() ?: return false
        return requestPermissionsForUserAction(activity, listOf(permission), requestCode)
    }
}
