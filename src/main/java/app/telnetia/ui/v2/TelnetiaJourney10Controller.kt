/*
 * Asks a wallet sync class, found by reflection, to refresh, at most once every 20 seconds,
 * whenever a screen is applied, and works out a best-guess credit balance. canonicalCredits
 * collects candidate values from static credit or balance getters on that sync class and from
 * numeric entries in the app's shared-preference XML files, scores each one, and keeps the
 * highest. The only shared state is the time of the last refresh request, which both apply entry
 * points go through. A time-of-day greeting is also provided.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.content.Context
import android.view.View
import java.io.File
import java.util.Calendar
import java.util.Locale

object TelnetiaJourney10Controller {
    /**
     * Wall-clock millis of the last refresh request; 0 lets the first call through.
     */
    private var lastRefreshAskAt = 0L

    @JvmStatic
    fun apply(activity: Activity?) {
        if (activity == null || activity.isFinishing) return
        requestWalletRefresh(activity)
    }

    @JvmStatic
    fun applyToView(activity: Activity?, root: View?) {
        if (activity == null || root == null) return
        requestWalletRefresh(activity)
    }

    @JvmStatic
    fun currentGreeting(): String {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Hours 0 to 4 fall into the else branch, so 3 AM gives "Good evening".
        return when (hour) {
            in 5..11 -> "Good morning"
            in 12..16 -> "Good afternoon"
            else -> "Good evening"
        }
    }

    @JvmStatic
    fun canonicalCredits(context: Context): Int {
        // Stays -1 when no source yields a value in range, and that is what callers get back.
        var bestValue = -1
        var bestScore = -999

        // Keeps the highest-scoring candidate; on a tie prefers a larger value that is not the 1000 placeholder.
        fun consider(value: Int, score: Int) {
            // Drops negatives and values above ten million before they can win.
            if (value !in 0..10_000_000) return
            if (score > bestScore || (score == bestScore && value != 1000 && value > bestValue)) {
                bestScore = score
                bestValue = value
            }
        }

        // Any exception here abandons the reflection pass but still lets the preference scan run.
        runCatching {
            listOf(
                "app.telnetia.core.TelnetiaWalletLiveSync",
                "app.telnetia.ui.TelnetiaWalletLiveSync",
                "app.telnetia.wallet.TelnetiaWalletLiveSync"
            ).forEach { className ->
                val type = runCatching { Class.forName(className) }.getOrNull() ?: return@forEach
                // Reflected getters score 2000, above the highest preference score of 1260 + 450 =
                // 1710, so any value they return wins.
                type.methods.forEach { method ->
                    val name = method.name.lowercase(Locale.ROOT)
                    if ((name.contains("credit") || name.contains("balance")) && method.parameterTypes.size <= 1) {
                        val result = when {
                            method.parameterTypes.isEmpty() -> method.invoke(null)
                            method.parameterTypes.size == 1 && Context::class.java.isAssignableFrom(method.parameterTypes[0]) -> method.invoke(null, context.applicationContext)
                            else -> null
                        }
                        (result as? Number)?.let { consider(it.toInt(), 2000) }
                    }
                }
            }
        }

        runCatching {
            val dir = File(context.applicationInfo.dataDir, "shared_prefs")
            val files = dir.listFiles { file -> file.isFile && file.name.endsWith(".xml") }.orEmpty()
            // Captures the key name in group 1 and the number in group 2 when it is a value
            // attribute, or in group 3 when it is string text.
            val intRegex = Regex("""<(?:int|long|string)\s+name=["']([^"']*(?:credit|credits|balance|wallet)[^"']*)["']\s+(?:value=["'](-?\d+)["']|[^>]*>(-?\d+)</string>)""", RegexOption.IGNORE_CASE)
            files.forEach { file ->
                val fileName = file.name.lowercase(Locale.ROOT)
                // Example: a file named wallet_live_sync.xml scores 100 + 500 + 400 = 1000.
                val fileBase = 100 + (if (fileName.contains("live") || fileName.contains("sync")) 500 else 0) + (if (fileName.contains("wallet")) 400 else 0) + (if (fileName.contains("credit")) 260 else 0)
                val text = runCatching { file.readText() }.getOrDefault("")
                intRegex.findAll(text).forEach { match ->
                    val key = match.groupValues.getOrNull(1).orEmpty().lowercase(Locale.ROOT)
                    // Takes group 3 when group 2 is blank, so both attribute and text forms give a
                    // number.
                    val raw = match.groupValues.getOrNull(2).orEmpty().ifBlank { match.groupValues.getOrNull(3).orEmpty() }
                    val value = raw.toIntOrNull() ?: return@forEach
                    // Example: key available_credits scores 200 + 180 = 380, or 355 if its value
                    // is 1000. Keys with pending, estimate or reserved lose 200.
                    val keyScore = (if (key in setOf("wallet_credits", "available_credits", "credits")) 200 else 0) +
                        (if (key.contains("available") || key.contains("current") || key.contains("server") || key.contains("canonical")) 180 else 0) +
                        (if (key.contains("last") || key.contains("cache")) 70 else 0) +
                        (if (key.contains("pending") || key.contains("estimate") || key.contains("reserved")) -200 else 0) +
                        (if (value == 1000) -25 else 0)
                    consider(value, fileBase + keyScore)
                }
            }
        }

        return bestValue
    }

    private fun requestWalletRefresh(context: Context) {
        val now = System.currentTimeMillis()
        // Calls within 20 seconds of the last request are ignored. The timestamp is updated before
        // the attempt, so a failed attempt still starts the wait.
        if (now - lastRefreshAskAt < 20_000L) return
        lastRefreshAskAt = now
        runCatching {
            listOf(
                "app.telnetia.core.TelnetiaWalletLiveSync",
                "app.telnetia.ui.TelnetiaWalletLiveSync",
                "app.telnetia.wallet.TelnetiaWalletLiveSync"
            ).forEach { className ->
                val type = runCatching { Class.forName(className) }.getOrNull() ?: return@forEach
                // Names are tried in this order, and each must take a single Context argument.
                listOf("syncNow", "refresh", "refreshNow", "forceSync", "syncWallet", "refreshWallet", "refreshFromBackend", "ensureFresh", "nudge").forEach { methodName ->
                    val method = type.methods.firstOrNull { it.name == methodName && it.parameterTypes.size == 1 && Context::class.java.isAssignableFrom(it.parameterTypes[0]) } ?: return@forEach
                    method.invoke(null, context.applicationContext)
                    // Stops after the first invocation that does not throw, across all classes, so
                    // only one refresh is asked for.
                    return@runCatching
                }
            }
        }
    }
}
