/*
 * Keeps notification settings in a private SharedPreferences file: a master switch, one switch per
 * category, a flag for hiding file names, and the time and count of the last new-audio
 * notification. Every switch defaults to true, so on a fresh install shouldShow allows every
 * category. Writes use apply(), which updates memory at once and saves to disk in the background.
 */
package app.telnetia.notifications

import android.content.Context
import android.content.SharedPreferences

object TelnetiaNotificationPrefs {
    /**
     * Each category's key is used directly as its preference name.
     */
    enum class Category(val key: String, val displayName: String) {
        NEW_AUDIO("category_new_audio", "New audio detected"),
        PROCESSING_PROGRESS("category_processing_progress", "Processing progress"),
        PROCESSING_COMPLETED("category_processing_completed", "Processing completed"),
        WALLET("category_wallet", "Wallet & Credits"),
        ERRORS("category_errors", "Errors & attention"),
    }

    private const val PREFS = "telnetia_notification_prefs_v1"
    private const val K_MASTER = "master_enabled"
    private const val K_NEW_AUDIO = "category_new_audio"
    private const val K_PROCESSING_PROGRESS = "category_processing_progress"
    private const val K_PROCESSING_COMPLETED = "category_processing_completed"
    private const val K_WALLET = "category_wallet"
    private const val K_ERRORS = "category_errors"
    private const val K_PRIVACY_HIDE_NAMES = "privacy_hide_file_names"
    private const val K_LAST_NEW_AUDIO_NOTIFIED_AT = "last_new_audio_notified_at"
    private const val K_LAST_NEW_AUDIO_COUNT = "last_new_audio_count"

    /**
     * Going through applicationContext means an activity, a service or any other context all reach
     * the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isMasterEnabled(context: Context): Boolean =
        prefs(context).getBoolean(K_MASTER, true)

    fun setMasterEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(K_MASTER, enabled).apply()
    }

    fun isCategoryEnabled(context: Context, category: Category): Boolean =
        prefs(context).getBoolean(category.key, true)

    fun setCategoryEnabled(context: Context, category: Category, enabled: Boolean) {
        prefs(context).edit().putBoolean(category.key, enabled).apply()
    }

    /**
     * Both switches must be on. With master on and WALLET off, WALLET gives false.
     */
    fun shouldShow(context: Context, category: Category): Boolean =
        isMasterEnabled(context) && isCategoryEnabled(context, category)

    /**
     * Defaults to false, so file names are shown until the user opts to hide them.
     */
    fun privacyHideFileNames(context: Context): Boolean =
        prefs(context).getBoolean(K_PRIVACY_HIDE_NAMES, false)

    fun setPrivacyHideFileNames(context: Context, hide: Boolean) {
        prefs(context).edit().putBoolean(K_PRIVACY_HIDE_NAMES, hide).apply()
    }

    /**
     * 0 means no new-audio notification has been recorded yet.
     */
    fun lastNewAudioNotifiedAt(context: Context): Long =
        prefs(context).getLong(K_LAST_NEW_AUDIO_NOTIFIED_AT, 0L)

    fun lastNewAudioCount(context: Context): Int =
        prefs(context).getInt(K_LAST_NEW_AUDIO_COUNT, 0)

    /**
     * Time and count are written in one edit, so the two values are applied together.
     */
    fun recordNewAudioNotification(context: Context, count: Int) {
        prefs(context).edit()
            .putLong(K_LAST_NEW_AUDIO_NOTIFIED_AT, System.currentTimeMillis())
            .putInt(K_LAST_NEW_AUDIO_COUNT, count)
            .apply()
    }
}
