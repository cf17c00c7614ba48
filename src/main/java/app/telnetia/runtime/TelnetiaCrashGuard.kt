/*
 * Records crashes and caught-but-unexpected throwables as plain-text reports on the app's external
 * files storage. install chains a default uncaught-exception handler once and stores the
 * application context that every later write needs, so captureNonFatal does nothing until install
 * has run. Both paths build a Report, write it to its own file and then update that report's
 * signature row in a shared index. The signature is a hash of the exception class and its leading
 * stack frames.
 */
package app.telnetia.runtime

import android.content.Context
import android.os.Build
import android.util.Log
import app.telnetia.util.SilentCatch
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Installs an uncaught-exception handler that writes a plain-text report to
 * `getExternalFilesDir(null)/telnetia_crashes/`. Each report carries a stable signature, and an
 * index file counts how often each signature was seen.
 */
object TelnetiaCrashGuard {

    private const val TAG = "TelnetiaCrashGuard"
    private const val DIR = "telnetia_crashes"
    private const val INDEX = "index.txt"
    private const val SIG_FRAMES = 6

    /**
     * Volatile so the unlocked first check in install sees a true written inside the lock by
     * another thread.
     */
    @Volatile private var installed = false
    @Volatile private var appCtx: Context? = null

    @JvmStatic
    fun install(context: Context) {
        if (installed) return
        synchronized(this) {
            // Second check under the lock stops two racing callers from both chaining a handler,
            // which would write every crash twice.
            if (installed) return
            // The application context is kept rather than the argument, so an Activity passed in
            // is not held for the life of the process.
            appCtx = context.applicationContext
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                try {
                    writeReport(thread, throwable)
                } catch (t: Throwable) {
                    SilentCatch.record(t)
                }
                // When no handler was set before, nothing runs after the report is written.
                previous?.uncaughtException(thread, throwable)
            }
            installed = true
            Log.i(TAG, "installed")
        }
    }

    /** Manually report a caught but unexpected throwable. */
    @JvmStatic
    fun captureNonFatal(t: Throwable, where: String) {
        try {
            // Before install has stored a context, the throwable is dropped without a report.
            val ctx = appCtx ?: return
            val report = buildReport(Thread.currentThread(), t, fatal = false, hint = where)
            writeReportFile(ctx, report)
        } catch (inner: Throwable) {
            // Reporting a non-fatal error must never throw itself.
        }
    }

    private data class Report(val sig: String, val body: String, val tsMs: Long)

    private fun writeReport(thread: Thread, t: Throwable) {
        val ctx = appCtx ?: return
        val report = buildReport(thread, t, fatal = true, hint = null)
        writeReportFile(ctx, report)
    }

    private fun buildReport(thread: Thread, t: Throwable, fatal: Boolean, hint: String?): Report {
        // printStackTrace output includes any "Caused by" chains, so the body holds the full trace
        // below the header lines.
        val sw = StringWriter(); PrintWriter(sw).use { t.printStackTrace(it) }
        val raw = sw.toString()
        val sig = signature(t)
        val ts = System.currentTimeMillis()
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        val head = buildString {
            append("[Telnetia Crash Report]\n")
            append("ts=").append(sdf.format(Date(ts))).append('\n')
            append("fatal=").append(fatal).append('\n')
            if (hint != null) append("hint=").append(hint).append('\n')
            append("sig=").append(sig).append('\n')
            append("thread=").append(thread.name).append('\n')
            append("android=").append(Build.VERSION.SDK_INT).append('\n')
            append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
            append("exception=").append(t.javaClass.name).append('\n')
            append("message=").append(t.message ?: "").append('\n')
            append("----- stacktrace -----\n")
        }
        return Report(sig, head + raw, ts)
    }

    private fun writeReportFile(ctx: Context, r: Report) {
        val base = File(ctx.getExternalFilesDir(null), DIR)
        if (!base.exists()) base.mkdirs()
        // For example, tsMs at 14:03:07 on some day and a signature starting "3fa9c0d2" give
        // "crash-<yyyyMMdd>-140307-3fa9c0d2.txt".
        val filename = "crash-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(r.tsMs))}-${r.sig.take(8)}.txt"
        File(base, filename).writeText(r.body)
        appendIndex(base, r.sig, r.tsMs)
    }

    @Synchronized
    private fun appendIndex(dir: File, sig: String, ts: Long) {
        val idx = File(dir, INDEX)
        // Each row is "sig|count|lastSeenMs"; an absent file starts an empty list.
        val rows = if (idx.exists()) idx.readLines().toMutableList() else mutableListOf()
        var seen = false
        for (i in rows.indices) {
            val parts = rows[i].split("|")
            // Rows with fewer than three fields never match and are written back unchanged; an
            // unparsable count restarts at 0, so the row becomes 1.
            if (parts.size >= 3 && parts[0] == sig) {
                val n = parts[1].toLongOrNull() ?: 0L
                // For example, "ab12…|3|1000" seen again at 2000 becomes "ab12…|4|2000".
                rows[i] = "$sig|${n + 1}|$ts"
                seen = true
                break
            }
        }
        if (!seen) rows.add("$sig|1|$ts")
        // The whole file is rewritten on each call, which is why this method is synchronized.
        idx.writeText(rows.joinToString("\n"))
    }

    /**
     * Stable signature: SHA-256 of the exception class name plus the first [SIG_FRAMES] frames
     * outside coroutine, reflection and framework internals.
     */
    private fun signature(t: Throwable): String {
        val sb = StringBuilder()
        sb.append(t.javaClass.name).append(';')
        val frames = t.stackTrace
        var taken = 0
        for (f in frames) {
            val cls = f.className
            if (cls.startsWith("kotlinx.coroutines.") ||
                cls.startsWith("java.lang.reflect.") ||
                cls.startsWith("dalvik.system.") ||
                cls.startsWith("com.android.internal.")) continue
            sb.append(cls).append('#').append(f.methodName).append(';')
            // At most SIG_FRAMES frames are used; an empty or fully skipped stack hashes only the
            // class name and ';'.
            if (++taken >= SIG_FRAMES) break
        }
        return sha256(sb.toString())
    }

    private fun sha256(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val b = md.digest(s.toByteArray(Charsets.UTF_8))
        // 32 digest bytes become 64 lowercase hex characters.
        return b.joinToString("") { "%02x".format(it) }
    }
}
