/*
 * Records wallet lifecycle events in a bounded in-memory timeline and mirrors each one to logcat.
 * Every public log method stamps an Event with the current wall-clock time and hands it to add,
 * which appends it and trims the oldest entries beyond the cap. Events are rendered through fmt
 * with the single shared time formatter, for both logcat and the text dumps. dump, dumpTail and
 * saveToFile all read the same list, and no call order is required between logging and reading.
 */
package app.telnetia.wallet

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Wallet lifecycle hadisələrini timestamp ilə loqlayır.
 * Yaddaşda son 200 event saxlanılır, dump/saveToFile ilə çıxarıla bilir.
 */
object WalletDiagnostics {

    private const val TAG = "TelnetiaWalletTrace"

    data class Event(
        val timestampMs: Long,
        val kind: Kind,
        val detail: String,
        /** non-null olduqda: dəyərin backend cavabı ilə təsdiqlənib-təsdiqlənmədiyi. */
        val backendConfirmed: Boolean? = null,
        /** non-null olduqda: wallet/total dəyəri. */
        val total: Long? = null,
        /** non-null olduqda: dəyərin hansı mənbədən gəldiyi. */
        val source: String? = null,
        /** request reason. */
        val reason: String? = null,
    ) {
        enum class Kind {
            APP_START,
            SESSION_LOADED,
            CACHED_BALANCE_LOADED,
            WALLET_API_REQUEST_STARTED,
            WALLET_API_SUCCESS,
            WALLET_API_FAILED,
            WALLET_STATE_CHANGED,
            UI_RENDERED_WALLET_CHIP,
            SSE_PUSH_RECEIVED,
            SSE_PUSH_REJECTED,
        }

        /**
         * Produces one line such as "[12:00:01.250] WALLET_API_SUCCESS ✅ total=500 src=x — refresh
         * succeeded", with each optional field omitted when null.
         */
        fun fmt(dateFmt: SimpleDateFormat): String {
            // SimpleDateFormat keeps mutable state, so the shared instance is locked for each
            // format call made from any thread.
            val t = synchronized(dateFmt) { dateFmt.format(Date(timestampMs)) }
            val rsn = if (reason != null) " rsn=$reason" else ""
            // Only a non-null flag adds a marker, so events that make no claim about backend
            // confirmation stay unmarked.
            val conf = when (backendConfirmed) {
                null -> ""
                true -> " ✅"
                false -> " ❓"
            }
            val tot = if (total != null) " total=$total" else ""
            val src = if (source != null) " src=$source" else ""
            return "[$t] ${kind.name}$conf$tot$src$rsn — $detail"
        }
    }

    // son N event yaddaşda saxlanılır.
    private val events: CopyOnWriteArrayList<Event> = CopyOnWriteArrayList()
    /**
     * Upper bound on retained events, enforced after each append in add.
     */
    private const val MAX_EVENTS = 200

    /**
     * One formatter serves every event, so callers of fmt must go through its lock.
     */
    private val dateFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    private fun add(e: Event) {
        // CopyOnWriteArrayList makes single operations atomic but not the append, size check and
        // trim together, so concurrent add calls are serialized here.
        synchronized(events) {
            events.add(e)
            if (events.size > MAX_EVENTS) {
                // With 201 entries this clears subList(0, 1), dropping just the oldest event so
                // the newest 200 remain in order.
                events.subList(0, events.size - MAX_EVENTS).clear()
            }
        }
        // Logging runs outside the lock so logcat output does not hold up other writers.
        Log.d(TAG, e.fmt(dateFmt))
    }

    fun logAppStart() =
        add(Event(System.currentTimeMillis(), Event.Kind.APP_START, "process create"))

    fun logSessionLoaded(loggedIn: Boolean, userId: Long? = null) =
        add(Event(System.currentTimeMillis(), Event.Kind.SESSION_LOADED,
            "loggedIn=$loggedIn userId=${userId ?: "?"}"))

    fun logCachedBalanceLoaded(total: Long, source: String = "cache") =
        add(Event(System.currentTimeMillis(), Event.Kind.CACHED_BALANCE_LOADED,
            "loaded cached state", total = total, source = source))

    fun logApiRequestStarted(reason: String) =
        add(Event(System.currentTimeMillis(), Event.Kind.WALLET_API_REQUEST_STARTED,
            "refresh started", reason = reason))

    fun logApiSuccess(total: Long, endpoint: String) =
        add(Event(System.currentTimeMillis(), Event.Kind.WALLET_API_SUCCESS,
            "refresh succeeded", backendConfirmed = true, total = total, source = endpoint))

    fun logApiFailed(reason: String, endpoint: String? = null) =
        add(Event(System.currentTimeMillis(), Event.Kind.WALLET_API_FAILED,
            "refresh failed", backendConfirmed = false, source = endpoint, reason = reason))

    /**
     * A lastSyncMs of 0 or less marks the state as not backend-confirmed; any positive sync time
     * marks it confirmed.
     */
    fun logStateChanged(total: Long, source: String, lastSyncMs: Long) =
        add(Event(System.currentTimeMillis(), Event.Kind.WALLET_STATE_CHANGED,
            "lastSyncMs=$lastSyncMs", backendConfirmed = lastSyncMs > 0L,
            total = total, source = source))

    fun logUiRender(total: Long, backendConfirmed: Boolean, source: String) {
        // A zero total without confirmation gets a flagged detail text so it stands out in dumps.
        val e = Event(System.currentTimeMillis(), Event.Kind.UI_RENDERED_WALLET_CHIP,
            if (total == 0L && !backendConfirmed)
                "⚠ rendered 0 WITHOUT backend confirmation"
            else "rendered",
            backendConfirmed = backendConfirmed, total = total, source = source)
        add(e)
        // The same case is also written as a warning, so it appears at a higher log level than the
        // normal debug trace.
        if (total == 0L && !backendConfirmed) {
            Log.w(TAG,
                "⚠ wallet chip rendered 0 with backendConfirmed=false (source=$source) — placeholder should have shown instead")
        }
    }

    /**
     * The recorded total is the sum of both amounts, e.g. balance 300 and sub 50 give total=350.
     */
    fun logSsePushReceived(balance: Long, sub: Long) =
        add(Event(System.currentTimeMillis(), Event.Kind.SSE_PUSH_RECEIVED,
            "sse push", total = balance + sub, source = "sse"))

    fun logSsePushRejected(reason: String) =
        add(Event(System.currentTimeMillis(), Event.Kind.SSE_PUSH_REJECTED,
            "sse push dropped", reason = reason))

    /** bütün timeline-ı plain text kimi qaytarır. */
    fun dump(): String = events.joinToString("\n") { it.fmt(dateFmt) }

    /** yalnız son N event (default 30). */
    fun dumpTail(n: Int = 30): String = events.takeLast(n).joinToString("\n") { it.fmt(dateFmt) }

    /** yazma xətası loqlanır və null qaytarılır. */
    fun saveToFile(context: Context): File? {
        // Returns null without writing when the app-specific external directory is unavailable.
        val dir = context.getExternalFilesDir(null) ?: return null
        return try {
            // Uses a fixed file name, so each save replaces the previous timeline.
            val out = File(dir, "telnetia_wallet_timeline.txt")
            out.writeText(dump())
            out
        } catch (t: Throwable) {
            Log.w(TAG, "saveToFile failed: ${t.message}")
            null
        }
    }
}
