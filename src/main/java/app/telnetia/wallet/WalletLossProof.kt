/*
 * Takes a read-only snapshot of every shared-preference file whose name starts with "telnetia" and
 * derives a wallet summary from it. The summary holds the largest plausible positive credit value
 * seen so far, the number of credit-like keys that are currently zero, and an email found anywhere
 * in the data. It also holds a flag that is set only when credits once existed, some credit keys
 * now read zero, and the identity data (email, account id, provider) is incomplete. Wallet values
 * are never changed; the only file written is the integrity preference.
 */
package app.telnetia.wallet

import android.content.Context

import java.io.File
import java.util.Locale

/**
 * Passive wallet integrity check.
 *
 * It never writes wallet credits. It only records what exists now in its own
 * integrity pref.
 */
object WalletLossProof {
    private const val SAFE_PREF = "telnetia_wallet_integrity_v45"
    private const val LAST_RUN = "last_run_ms"
    private const val LAST_EMAIL = "last_email"
    private const val LAST_POSITIVE_MAX = "last_positive_credits_max"

    fun repairNow(context: Context, reason: String) {
        val now = System.currentTimeMillis()
        val safe = context.getSharedPreferences(SAFE_PREF, Context.MODE_PRIVATE)
        // Throttle: a call less than 1200 ms after the previous run returns without reading or
        // writing anything. On the first run LAST_RUN defaults to 0, so the check passes.
        if (now - safe.getLong(LAST_RUN, 0L) < 1200L) return

        // Any preference file that throws while being read is dropped from the snapshot instead of
        // aborting the scan.
        val snapshots = listPreferenceNames(context).mapNotNull { name ->
            runCatching { context.getSharedPreferences(name, Context.MODE_PRIVATE).all }.getOrNull()?.let { name to it }
        }

        // When no preference currently contains an email, the last stored email is reused.
        val email = findEmail(snapshots) ?: safe.getString(LAST_EMAIL, null)
        // Starting from the stored maximum means the recorded peak never drops between runs, even
        // if every live key is zero now.
        var maxPositive = maxOf(0L, safe.getLong(LAST_POSITIVE_MAX, 0L))
        var zeroLiveKeys = 0

        snapshots.forEach { (prefName, map) ->
            map.forEach { (key, value) ->
                if (prefName != SAFE_PREF && isWalletCreditKey(prefName, key) && !isUnsafeMetaOrDebitKey(key)) {
                    val credits = value.asLong()
                    // Values above 1,000,000 and negative values are ignored. For example, the
                    // string " 250 " becomes 250 and can raise the maximum, and a Double 0.4
                    // truncates to 0 and counts as a zero key.
                    if (credits != null && credits > 0L && credits <= 1_000_000L) maxPositive = maxOf(maxPositive, credits)
                    else if (credits == 0L) zeroLiveKeys++
                }
            }
        }

        val strongFalseZero = !isIdentityHealthy(snapshots) && maxPositive > 0L && zeroLiveKeys > 0

        safe.edit()
            .putLong(LAST_RUN, now)
            .putLong(LAST_POSITIVE_MAX, maxPositive)
            .putLong("current_zero_wallet_key_count", zeroLiveKeys.toLong())
            .putBoolean("false_zero_suspected", strongFalseZero)
            .putString("last_reason", reason)
            .putLong("updated_ms", now)
            .putString("wallet_integrity_policy", "backend_authoritative_no_client_credit_mutation")
            .apply { if (!email.isNullOrBlank()) putString(LAST_EMAIL, email) }
            .apply()
    }

    private fun listPreferenceNames(context: Context): List<String> {
        // Preference names are found by listing the XML files in the app's shared_prefs directory.
        val dir = File(context.applicationInfo.dataDir, "shared_prefs")
        return dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".xml") && it.name.startsWith("telnetia", ignoreCase = true) }
            ?.map { it.name.removeSuffix(".xml") }
            ?.distinct()
            .orEmpty()
    }

    private fun findEmail(snapshots: List<Pair<String, Map<String, *>>>): String? {
        // The first match is returned, in file-listing and map-iteration order. The key and value
        // are searched together, so an email used as a key also counts.
        val regex = Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")
        snapshots.forEach { (_, map) ->
            map.forEach { (key, value) ->
                val joined = key + " " + (value?.toString() ?: "")
                regex.find(joined)?.value?.lowercase(Locale.US)?.let { return it }
            }
        }
        return null
    }

    private fun isIdentityHealthy(snapshots: List<Pair<String, Map<String, *>>>): Boolean {
        var hasEmail = false
        var hasAccount = false
        var hasProvider = false
        snapshots.forEach { (_, map) ->
            map.forEach { (key, value) ->
                val k = key.lowercase(Locale.US)
                val v = value?.toString()?.trim().orEmpty().lowercase(Locale.US)
                if (v.contains("@")) hasEmail = true
                // Account keys must match one of these names exactly, while provider keys only
                // need to contain "provider". Placeholder values such as "unknown" or "0" do not
                // count.
                if ((k in setOf("accountid", "account_id", "user_id", "userid", "uid")) && v.isNotBlank() && v !in setOf("unknown", "not available", "null", "0")) hasAccount = true
                if (k.contains("provider") && v.isNotBlank() && v !in setOf("unknown", "not available", "null", "0")) hasProvider = true
            }
        }
        return hasEmail && hasAccount && hasProvider
    }

    private fun isWalletCreditKey(prefName: String, key: String): Boolean {
        // The preference name is part of the text that is matched. A file named "telnetia_wallet"
        // therefore makes every key inside it credit-like, unless the combined text mentions
        // price, amount_inr or rupee.
        val k = "$prefName::$key".lowercase(Locale.US)
        val creditLike = k.contains("credit") || k.contains("wallet") || k.contains("balance")
        val notPrice = !k.contains("price") && !k.contains("amount_inr") && !k.contains("rupee")
        return creditLike && notPrice
    }

    private fun isUnsafeMetaOrDebitKey(key: String): Boolean {
        val k = key.lowercase(Locale.US)
        // Matching is by substring, so "time" also excludes a key such as "lifetime_credits". A
        // bare "id" and any key ending in "_id" are excluded too.
        return listOf("version", "sha", "hash", "apk", "code", "timestamp", "time", "rowid", "used", "spent", "debit", "deduct", "consume", "cost", "required", "estimate").any(k::contains) || k == "id" || k.endsWith("_id")
    }

    /**
     * Float and Double values truncate toward zero. Booleans, nulls and string sets give null and
     * are skipped.
     */
    private fun Any?.asLong(): Long? = when (this) {
        is Int -> toLong()
        is Long -> this
        is Float -> toLong()
        is Double -> toLong()
        is String -> trim().toLongOrNull()
        else -> null
    }
}
