/*
 * Keeps one set of analytics identifiers for the app in a private SharedPreferences file and
 * stamps them onto outgoing JSON events. Each public getter first calls ensure, which creates any
 * missing anonymous, install, hashed device and session id and then searches the app's other
 * preference files for a user id. A user id can come from that search or from identify, and once
 * stored it is reused. enrich and identityPayload only read these values, while rotateSession
 * replaces the session id and its start time.
 */
package app.telnetia.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

/**
 * Analytics identity layer.
 *
 * - Anonymous, install, hashed device and session ids are kept in local SharedPreferences.
 * - A user id is looked up in the app's other preference files and stored once found;
 *   without one the identity is reported as anonymous.
 */
object TelnetiaAnalyticsIdentity {
    /**
     * Renaming this file name orphans every stored id, so all of them are regenerated on the next
     * call.
     */
    private const val PREFS = "telnetia_analytics_identity_v37"
    private const val KEY_ANON = "anonymous_id"
    private const val KEY_INSTALL = "install_id"
    private const val KEY_DEVICE = "device_id_hash"
    private const val KEY_SESSION = "session_id"
    private const val KEY_SESSION_STARTED = "session_started_ms"
    private const val KEY_USER = "user_id"

    /**
     * Synchronized on the object, so two concurrent calls cannot both generate ids; only blank
     * keys are written, through a single editor applied once at the end.
     */
    @JvmStatic
    @Synchronized
    fun ensure(context: Context) {
        val app = context.applicationContext
        val p = pref(app)
        val edit = p.edit()
        if (p.getString(KEY_ANON, null).isNullOrBlank()) edit.putString(KEY_ANON, "anon_${UUID.randomUUID()}")
        if (p.getString(KEY_INSTALL, null).isNullOrBlank()) edit.putString(KEY_INSTALL, "ins_${UUID.randomUUID()}")
        // Computed once and stored, so a device whose ANDROID_ID is unreadable still keeps a
        // stable value after the random fallback.
        if (p.getString(KEY_DEVICE, null).isNullOrBlank()) edit.putString(KEY_DEVICE, hashedAndroidId(app))
        if (p.getString(KEY_SESSION, null).isNullOrBlank()) {
            edit.putString(KEY_SESSION, "ses_${UUID.randomUUID()}").putLong(KEY_SESSION_STARTED, System.currentTimeMillis())
        }
        // Runs on every ensure call, so each getter repeats the preference search, and a
        // discovered id overwrites any stored user id, including one set by identify.
        val discovered = discoverUserId(app)
        if (!discovered.isNullOrBlank()) edit.putString(KEY_USER, discovered)
        edit.apply()
    }

    /**
     * Not synchronized; it unconditionally replaces the session id and start time after ensure has
     * filled the other ids.
     */
    @JvmStatic
    fun rotateSession(context: Context): String {
        val app = context.applicationContext
        ensure(app)
        val id = "ses_${UUID.randomUUID()}"
        pref(app).edit().putString(KEY_SESSION, id).putLong(KEY_SESSION_STARTED, System.currentTimeMillis()).apply()
        return id
    }

    @JvmStatic
    fun anonymousId(context: Context): String { ensure(context); return pref(context).getString(KEY_ANON, null) ?: "anon_unknown" }
    @JvmStatic
    fun installId(context: Context): String { ensure(context); return pref(context).getString(KEY_INSTALL, null) ?: "ins_unknown" }
    @JvmStatic
    fun deviceId(context: Context): String { ensure(context); return pref(context).getString(KEY_DEVICE, null) ?: "dev_unknown" }
    /**
     * apply updates the in-memory preferences immediately, so the null branch only guards against
     * a value missing right after ensure.
     */
    @JvmStatic
    fun sessionId(context: Context): String { ensure(context); return pref(context).getString(KEY_SESSION, null) ?: rotateSession(context) }

    /**
     * A stored id that passes isGoodUserId wins; otherwise the search runs again and a hit is
     * persisted, else the result is null.
     */
    @JvmStatic
    fun userId(context: Context): String? {
        ensure(context)
        val p = pref(context)
        val existing = p.getString(KEY_USER, null)
        if (isGoodUserId(existing)) return existing
        val discovered = discoverUserId(context.applicationContext)
        if (isGoodUserId(discovered)) {
            p.edit().putString(KEY_USER, discovered).apply()
            return discovered
        }
        return null
    }

    /**
     * Blank or placeholder input is ignored; otherwise the value is trimmed and cut to 160
     * characters before storing.
     */
    @JvmStatic
    fun identify(context: Context, userId: String?) {
        val clean = cleanUserId(userId) ?: return
        pref(context).edit().putString(KEY_USER, clean).apply()
    }

    /**
     * Mutates and returns the same event; non-blank id fields already in it are kept, but user_id
     * is overwritten whenever one is known.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun enrich(context: Context, event: JSONObject): JSONObject {
        val app = context.applicationContext
        ensure(app)
        val uid = userId(app)
        event.put("anonymous_id", event.optString("anonymous_id").takeIf { it.isNotBlank() } ?: anonymousId(app))
        event.put("install_id", event.optString("install_id").takeIf { it.isNotBlank() } ?: installId(app))
        event.put("device_id", event.optString("device_id").takeIf { it.isNotBlank() } ?: deviceId(app))
        event.put("session_id", event.optString("session_id").takeIf { it.isNotBlank() } ?: sessionId(app))
        // An unknown user id becomes an explicit JSON null only if the event had no user_id key,
        // and the status then reads anonymous even if the event carried its own user_id.
        if (uid != null) event.put("user_id", uid) else {
            if (!event.has("user_id")) event.put("user_id", JSONObject.NULL)
        }
        event.put("identity_status", if (uid.isNullOrBlank()) "anonymous" else "identified")
        event.put("platform", "android")
        event.put("manufacturer", Build.MANUFACTURER ?: "")
        event.put("model", Build.MODEL ?: "")
        event.put("sdk_int", Build.VERSION.SDK_INT)
        return event
    }

    /**
     * Carries the identity status but not the user id itself.
     */
    @JvmStatic
    fun identityPayload(context: Context): Map<String, Any> {
        val app = context.applicationContext
        return mapOf(
            "anonymous_id" to anonymousId(app),
            "install_id" to installId(app),
            "device_id" to deviceId(app),
            "session_id" to sessionId(app),
            "identity_status" to (if (userId(app).isNullOrBlank()) "anonymous" else "identified"),
        )
    }

    private fun pref(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun hashedAndroidId(context: Context): String {
        val raw = runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }
            .getOrNull()
            .takeUnless { it.isNullOrBlank() }
            ?: UUID.randomUUID().toString()
        // The fixed suffix salts the hash; taking 32 hex characters keeps 128 bits, so the result
        // is 36 characters with the prefix.
        return "dev_" + sha256("$raw:telnetia:v37").take(32)
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Files are tried in list order and keys in list order within each file, and the first usable
     * value wins; for each key a string is tried first, then a long, then an int.
     */
    private fun discoverUserId(ctx: Context): String? {
        val prefFiles = listOf(
            "telnetia_auth", "auth", "session", "prefs", "user", "app_prefs", "telnetia_user",
            "telnetia_session", "telnetia_preferences", "app.telnetia_preferences"
        )
        val keys = listOf("user_id", "userId", "uid", "account_id", "accountId", "user_key", "userKey", "id")
        for (name in prefFiles) {
            val p = runCatching { ctx.getSharedPreferences(name, Context.MODE_PRIVATE) }.getOrNull() ?: continue
            for (key in keys) {
                val value = runCatching { p.getString(key, null) }.getOrNull()?.let { cleanUserId(it) }
                if (!value.isNullOrBlank()) return value
                // A key stored under another type throws ClassCastException, which runCatching
                // turns into null; the MIN_VALUE default and the positive check skip missing keys,
                // zero and negatives.
                val longV = runCatching { p.getLong(key, Long.MIN_VALUE) }.getOrNull()
                if (longV != null && longV > 0L) return longV.toString()
                val intV = runCatching { p.getInt(key, Int.MIN_VALUE) }.getOrNull()
                if (intV != null && intV > 0) return intV.toString()
            }
        }
        // Fallback: scan the raw preference XML files for any of the known user id keys.
        return runCatching {
            val dir = File(ctx.applicationInfo.dataDir, "shared_prefs")
            val files = dir.listFiles() ?: return null
            val regexes = keys.flatMap { key ->
                listOf(
                    Pattern.compile("<string name=\"$key\">([^<]{1,180})</string>"),
                    Pattern.compile("<int name=\"$key\" value=\"([^\"<]{1,180})\""),
                    Pattern.compile("<long name=\"$key\" value=\"([^\"<]{1,180})\""),
                )
            }
            // listFiles has no guaranteed order; at most 81 files and 50,000 characters each are
            // scanned, and a captured value of up to 180 characters is still cleaned to 160.
            files.take(81).forEach { file ->
                val text = runCatching { file.readText().take(50_000) }.getOrDefault("")
                if (text.isBlank()) return@forEach
                for (rx in regexes) {
                    val m = rx.matcher(text)
                    if (m.find()) {
                        val value = cleanUserId(m.group(1))
                        if (!value.isNullOrBlank()) return value
                    }
                }
            }
            null
        }.getOrNull()
    }

    private fun cleanUserId(input: String?): String? {
        // Trimming happens before the 160-character cut, so surrounding spaces do not use up the
        // limit.
        val clean = input?.trim()?.take(160)
        return if (isGoodUserId(clean)) clean else null
    }

    private fun isGoodUserId(input: String?): Boolean {
        val value = input?.trim() ?: return false
        if (value.isEmpty()) return false
        val lower = value.lowercase()
        // The check is case-insensitive, so "NULL" or "Anonymous" is rejected like "null".
        if (lower in setOf("0", "-1", "null", "none", "anonymous", "anon", "unknown", "false", "true")) return false
        // Substring match, so an id such as "user_dummy_7" is rejected too.
        if (lower.contains("selftest") || lower.contains("dummy") || lower.contains("sample")) return false
        return true
    }
}
