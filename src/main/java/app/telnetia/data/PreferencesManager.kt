/*
 * Exposes one private SharedPreferences file as typed properties: each getter reads the stored
 * value or a default, and each setter writes through the androidx edit extension, which applies
 * the change asynchronously. The properties cover auth, onboarding, folder watching, consent and
 * the last scan's counts. The companion holds fixed lists of recording folders and audio
 * extensions, and picks default folders by manufacturer, keeping only those that exist as
 * directories.
 */
package app.telnetia.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import java.io.File

/**
 * Persists all user preferences and auth state to SharedPreferences.
 */
class PreferencesManager(context: Context) {

    /**
     * Every property below reads and writes this single file, which is separate from the files the
     * queue and credit objects use.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "telnetia_prefs", Context.MODE_PRIVATE
    )

    // ── Auth ─────────────────────────────────────────────────────────────────────
    var authToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(v) { prefs.edit { putString(KEY_TOKEN, v) } }

    /**
     * Null until a value is stored.
     */
    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE_ID, null)
        set(v) { prefs.edit { putString(KEY_DEVICE_ID, v) } }

    /**
     * Returns 0 when nothing is stored, so a stored 0 and a missing id look the same.
     */
    var userId: Long
        get() = prefs.getLong(KEY_USER_ID, 0L)
        set(v) { prefs.edit { putLong(KEY_USER_ID, v) } }

    /**
     * The getter always yields a non-null tier, "basic" when none is stored.
     */
    var userTier: String
        get() = prefs.getString(KEY_TIER, "basic") ?: "basic"
        set(v) { prefs.edit { putString(KEY_TIER, v) } }

    // ── Onboarding ───────────────────────────────────────────────────────────────
    var onboardingComplete: Boolean
        get() = prefs.getBoolean(KEY_ONBOARDED, false)
        set(v) { prefs.edit { putBoolean(KEY_ONBOARDED, v) } }

    // ── Watcher ──────────────────────────────────────────────────────────────────
    var watchedFolders: Set<String>
        get() = prefs.getStringSet(KEY_FOLDERS, emptySet()) ?: emptySet()
        set(v) { prefs.edit { putStringSet(KEY_FOLDERS, v) } }

    /**
     * This and summaryEnabled both default to true, so they stay on until set to false.
     */
    var watcherEnabled: Boolean
        get() = prefs.getBoolean(KEY_WATCH_ENABLED, true)
        set(v) { prefs.edit { putBoolean(KEY_WATCH_ENABLED, v) } }

    var summaryEnabled: Boolean
        get() = prefs.getBoolean(KEY_SUMMARY_ENABLED, true)
        set(v) { prefs.edit { putBoolean(KEY_SUMMARY_ENABLED, v) } }

    /** Whether to process recordings that already exist. */
    var processBacklog: Boolean
        get() = prefs.getBoolean(KEY_BACKLOG, false)
        set(v) { prefs.edit { putBoolean(KEY_BACKLOG, v) } }

    /**
     * The consent and scan keys are literal strings, not companion constants; changing one leaves
     * values saved under the old key unread.
     */
    var consentGiven: Boolean
        get() = prefs.getBoolean("consent_given", false)
        set(value) { prefs.edit { putBoolean("consent_given", value) } }

    /**
     * 0 when no time is stored; it is written separately from consentGiven, so callers set both.
     */
    var consentTimestamp: Long
        get() = prefs.getLong("consent_timestamp", 0L)
        set(value) { prefs.edit { putLong("consent_timestamp", value) } }

    /**
     * 0 means no scan has been recorded; the three scan values are separate writes, not one
     * transaction.
     */
    var lastScanAt: Long
        get() = prefs.getLong("scan_last_at", 0L)
        set(value) { prefs.edit { putLong("scan_last_at", value) } }
    var lastScanFoundCount: Int
        get() = prefs.getInt("scan_last_found", 0)
        set(value) { prefs.edit { putInt("scan_last_found", value) } }
    /**
     * Defaults to 0 like lastScanFoundCount; nothing here keeps it at or below the found count.
     */
    var lastScanNewCount: Int
        get() = prefs.getInt("scan_last_new", 0)
        set(value) { prefs.edit { putInt("scan_last_new", value) } }

    /**
     * Renaming a key value below orphans data already saved under the old name.
     */
    companion object {
        private const val KEY_TOKEN       = "auth_token"
        private const val KEY_DEVICE_ID   = "device_id"
        private const val KEY_USER_ID     = "user_id"
        private const val KEY_TIER        = "user_tier"
        private const val KEY_ONBOARDED   = "onboarding_complete"
        private const val KEY_FOLDERS     = "watched_folders"
        private const val KEY_WATCH_ENABLED = "watcher_enabled"
        private const val KEY_SUMMARY_ENABLED = "summary_enabled"
        private const val KEY_BACKLOG     = "process_backlog"

        /**
         * Pairs a folder path with a display label; it lists more paths than any single branch of
         * the brand lookup below, including the Download folder.
         */
        val COMMON_FOLDERS = listOf(
            "/sdcard/Recordings/Record/Call"                        to "Recordings (Realme/Oppo/OnePlus/Vivo)",
            "/sdcard/Recordings/Call"                               to "Recordings (Pixel/AOSP)",
            "/sdcard/MIUI/sound_recorder/call_rec"                  to "Recordings (Xiaomi)",
            "/sdcard/Call recordings"                               to "Recordings (Samsung OneUI 5)",
            "/sdcard/Recordings/Call Recordings"                    to "Recordings (Samsung OneUI 6)",
            "/sdcard/CallRecordings"                                to "Recordings (generic)",
            "/sdcard/PhoneRecord"                                   to "Phone Record (Vivo)",
            "/sdcard/record/Call"                                   to "Recordings (iQOO)",
            "/sdcard/Recordings"                                    to "Voice Recordings (Android 11+)",
            "/sdcard/MIUI/sound_recorder"                           to "Voice Recorder (Xiaomi)",
            "/sdcard/Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes" to "WhatsApp Voice Notes",
            "/sdcard/Download"                                      to "Downloads folder",
        )

        /**
         * Extensions are lower case with no leading dot, so a lookup must pass the extension in
         * that form.
         */
        val AUDIO_EXTS = setOf("m4a", "mp3", "wav", "ogg", "opus", "aac", "3gp", "amr", "mp4")

        /** Returns the usual recording folders for the device brand that exist, plus WhatsApp voice notes if present. */
        fun getDefaultFoldersForBrand(): Set<String> {
            val brand = Build.MANUFACTURER.lowercase()
            // The first matching branch wins; for example, manufacturer "Xiaomi" lowercases to
            // "xiaomi", takes the third branch, and its three paths are then filtered to those
            // that exist as directories, which may leave an empty set.
            return when {
                brand.contains("vivo") || brand.contains("iqoo") ->
                    listOf("/sdcard/PhoneRecord", "/sdcard/Recordings/Record/Call", "/sdcard/record/Call", "/sdcard/Recordings")
                brand.contains("samsung") ->
                    listOf("/sdcard/Call recordings", "/sdcard/Recordings/Call Recordings", "/sdcard/Recordings")
                brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco") ->
                    listOf("/sdcard/MIUI/sound_recorder/call_rec", "/sdcard/MIUI/sound_recorder", "/sdcard/Recordings")
                brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus") ->
                    listOf("/sdcard/Recordings/Record/Call", "/sdcard/Recordings/Call", "/sdcard/Recordings")
                brand.contains("google") || brand.contains("pixel") ->
                    listOf("/sdcard/Recordings/Call", "/sdcard/Recordings")
                else ->
                    listOf("/sdcard/Recordings/Call", "/sdcard/Recordings", "/sdcard/CallRecordings")
            }.filter { File(it).isDirectory }.toMutableSet().apply {
                // Added for every manufacturer branch when the directory exists.
                val whatsapp = "/sdcard/Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes"
                if (File(whatsapp).isDirectory) add(whatsapp)
            }
        }
    }
}
