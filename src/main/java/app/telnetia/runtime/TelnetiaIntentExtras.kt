/*
 * Reads typed values from Intent extras and Bundle arguments. A null container, a missing key or
 * any exception thrown by the read becomes null or a caller-given default. The string readers also
 * treat blank text as absent, and the requireString variants build on them by passing control to
 * an onMissing lambda that cannot return. The Parcelable and Serializable readers use the
 * type-checked getters on TIRAMISU and newer, and on older releases use the deprecated untyped
 * getter with a safe cast.
 */
package app.telnetia.runtime

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object TelnetiaIntentExtras {

    /**
     * Returns null for a null intent, an absent key, an empty or whitespace-only value, or any
     * exception from the read; for example, a stored "  " gives null.
     */
    @JvmStatic
    fun string(intent: Intent?, key: String): String? =
        runCatching { intent?.getStringExtra(key)?.takeIf { it.isNotBlank() } }
            .getOrNull()

    @JvmStatic
    fun string(bundle: Bundle?, key: String): String? =
        runCatching { bundle?.getString(key)?.takeIf { it.isNotBlank() } }
            .getOrNull()

    /**
     * Inline, so onMissing may throw or return from the calling function; because it returns
     * Nothing, the result is non-null.
     */
    inline fun requireString(intent: Intent?, key: String, onMissing: () -> Nothing): String =
        string(intent, key) ?: onMissing()

    inline fun requireString(bundle: Bundle?, key: String, onMissing: () -> Nothing): String =
        string(bundle, key) ?: onMissing()

    @JvmStatic
    @JvmOverloads
    fun long(intent: Intent?, key: String, default: Long = -1L): Long =
        runCatching { intent?.getLongExtra(key, default) ?: default }
            .getOrDefault(default)

    @JvmStatic
    @JvmOverloads
    fun long(bundle: Bundle?, key: String, default: Long = -1L): Long =
        runCatching { bundle?.getLong(key, default) ?: default }
            .getOrDefault(default)

    @JvmStatic
    @JvmOverloads
    fun int(intent: Intent?, key: String, default: Int = -1): Int =
        runCatching { intent?.getIntExtra(key, default) ?: default }
            .getOrDefault(default)

    @JvmStatic
    @JvmOverloads
    fun int(bundle: Bundle?, key: String, default: Int = -1): Int =
        runCatching { bundle?.getInt(key, default) ?: default }
            .getOrDefault(default)

    @JvmStatic
    @JvmOverloads
    fun bool(intent: Intent?, key: String, default: Boolean = false): Boolean =
        runCatching { intent?.getBooleanExtra(key, default) ?: default }
            .getOrDefault(default)

    @JvmStatic
    @JvmOverloads
    fun bool(bundle: Bundle?, key: String, default: Boolean = false): Boolean =
        runCatching { bundle?.getBoolean(key, default) ?: default }
            .getOrDefault(default)

    /**
     * Reified T supplies T::class.java to the typed getter; a stored value of another class gives
     * null on both paths, through the as? cast on older releases.
     */
    inline fun <reified T : Parcelable> parcelable(intent: Intent?, key: String): T? {
        val safeIntent = intent ?: return null

        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                safeIntent.getParcelableExtra(key, T::class.java)
            } else {
                @Suppress("DEPRECATION")
                safeIntent.getParcelableExtra<Parcelable>(key) as? T
            }
        }.getOrNull()
    }

    inline fun <reified T : Parcelable> parcelable(bundle: Bundle?, key: String): T? {
        val safeBundle = bundle ?: return null

        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                safeBundle.getParcelable(key, T::class.java)
            } else {
                @Suppress("DEPRECATION")
                safeBundle.getParcelable<Parcelable>(key) as? T
            }
        }.getOrNull()
    }

    /**
     * Only an Intent variant exists; on older releases a stored object of another class is cast to
     * null instead of raising ClassCastException.
     */
    inline fun <reified T : Serializable> serializable(intent: Intent?, key: String): T? {
        val safeIntent = intent ?: return null

        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                safeIntent.getSerializableExtra(key, T::class.java)
            } else {
                @Suppress("DEPRECATION")
                safeIntent.getSerializableExtra(key) as? T
            }
        }.getOrNull()
    }
}
