package app.telnetia.hardening

import android.content.Context
import android.util.Log
import java.io.File

// Read-only, non-invasive auth-status detection: asks a SessionManager for a bearer
// header first, then falls back to looking for a session token in the app's prefs.
object SxAuth {

    // PRIMARY: candidate SessionManager classes, looked up by reflection. All guarded.
    private val SESSION_CLASSES = arrayOf(
        "app.telnetia.api.SessionManager",
        "app.telnetia.auth.SessionManager",
        "app.telnetia.net.SessionManager",
        "app.telnetia.network.SessionManager",
        "app.telnetia.data.SessionManager",
        "app.telnetia.core.SessionManager",
        "app.telnetia.SessionManager",
    )

    /**
     * Candidates are tried in order. A Kotlin object exposes INSTANCE; otherwise inst stays null
     * and invoke only succeeds for a static bearerHeader. Returns an empty string when no
     * candidate yields a String.
     */
    private fun bearerViaSession(ctx: Context): String {
        for (cls in SESSION_CLASSES) {
            try {
                val c = Class.forName(cls)
                val m = c.getMethod("bearerHeader", Context::class.java)
                val inst = runCatching { c.getField("INSTANCE").get(null) }.getOrNull()
                val out = m.invoke(inst, ctx) as? String
                if (out != null) return out // first String result wins
            } catch (_: Throwable) {
                // class/method/field absent in this build → try next candidate
            }
        }
        return ""
    }

    // FALLBACK: a *signed-in session* token in any app prefs file.
    // Key matching is deliberately NARROW: only keys that look like a session auth token
    // count, and only if the value is JWT-shaped ("xx.yy.zz") or a long opaque token.
    // Infra/push plumbing keys and prefs files are skipped.
    private val SESSION_KEY_HINTS = arrayOf(
        "auth_token", "access_token", "session_token", "id_token", "jwt", "bearer",
    )

    private val INFRA_KEY_DENY = arrayOf(
        "fcm", "gcm", "push", "messaging", "installation", "instance_id", "instanceid",
        "iid", "fid", "registration", "appcheck", "device_token",
    )
    private val INFRA_FILE_DENY = arrayOf(
        "com.google", "google", "firebase", "gms", "crashlytics", "analytics",
        "measurement", "installations", "appid",
    )

    // JWT-shaped: three dot-separated parts, each at least 8 characters.
    private fun looksLikeJwt(s: String): Boolean {
        val parts = s.split(".")
        // For example, "aaaaaaaa.bbbbbbbb.cccccccc" passes, while four parts or any part under 8
        // characters fails.
        return parts.size == 3 && parts.all { it.length >= 8 }
    }

    private fun tokenInPrefs(ctx: Context): Boolean {
        return try {
            val dir = File(ctx.applicationInfo.dataDir, "shared_prefs")
            (dir.listFiles() ?: return false).any { f ->
                if (!f.name.endsWith(".xml")) return@any false
                val fn = f.name.lowercase()
                // Infra files are dropped before they are opened, so their keys are never read.
                if (INFRA_FILE_DENY.any { fn.contains(it) }) return@any false // skip infra prefs
                val p = ctx.getSharedPreferences(f.name.removeSuffix(".xml"), Context.MODE_PRIVATE)
                p.all.any { (k, v) ->
                    val kl = k.lowercase()
                    // The deny check runs before the hint check, so "fcm_access_token" is rejected
                    // even though it contains "access_token".
                    if (INFRA_KEY_DENY.any { kl.contains(it) }) return@any false
                    if (SESSION_KEY_HINTS.none { kl.contains(it) }) return@any false
                    // Non-string values are stringified. A null value becomes empty and fails both
                    // tests.
                    val s = (v?.toString() ?: "").removePrefix("Bearer ").trim()
                    // Only count it if it *looks* like a real session JWT (or a long opaque token)
                    val ok = looksLikeJwt(s) || s.length >= 24
                    if (ok) Log.i("SxAuth", "session token matched: file=${f.name} key=$k")
                    ok
                }
            }
        } catch (_: Throwable) { false }
    }

    fun isSignedIn(ctx: Context): Boolean {
        // The prefix is stripped, so a header of just "Bearer " counts as no session.
        val hasSession = bearerViaSession(ctx).removePrefix("Bearer ").trim().isNotEmpty()
        if (hasSession) { Log.i("SxAuth", "signed-in: SessionManager bearer present"); return true }
        // Prefs are scanned only when no SessionManager gave a usable bearer.
        val hasPrefsToken = tokenInPrefs(ctx)
        Log.i("SxAuth", "bearer empty; prefs-session-token=$hasPrefsToken")
        return hasPrefsToken
    }
}
