package app.telnetia.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashLogger {

    /**
     * Install a global handler that writes the crash stack trace to a
     * timestamped file in the app's external `crashes` directory before
     * delegating to the previous default handler.
     */
    fun install(context: Context) {
        // Kept so the crash still reaches the earlier handler after the file is written.
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val dir = File(context.getExternalFilesDir(null), "crashes").apply { mkdirs() }
                // Second precision, so two crashes in the same second write the same file name and
                // the later one overwrites the earlier.
                val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
                val out = File(dir, "crash-$ts.txt")
                val trace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }
                out.writeText("Thread: ${t.name}\nTime: $ts\n\n${trace}\n")
            } catch (err: Throwable) {
                // A failure while writing is swallowed so the original crash still reaches the
                // prior handler.
                SilentCatch.record(err)
            }
            prior?.uncaughtException(t, e)
        }
    }

    /** A handled failure worth seeing in the log, but not a crash: it is not written to a file. */
    fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
    }
}
