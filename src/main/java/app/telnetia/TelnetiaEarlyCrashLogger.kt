/*
 * Installs a process-wide uncaught-exception handler that turns a crash into a plain-text report,
 * writes it to several places, then hands the crash to the handler that was set before. install
 * swaps the default handler once. On a crash, the handler calls buildReport for device, version
 * and stack-trace details, then saveEverywhere. saveEverywhere tries app-internal storage,
 * app-specific external storage, a public Downloads folder and, on Android 10 and later, a
 * MediaStore Downloads entry. All targets share one file name, so each keeps only the latest
 * report.
 */
package app.telnetia

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TelnetiaEarlyCrashLogger {

    @Volatile
    private var installed = false

    fun install(context: Context) {

        if (installed) return
        installed = true

        // Kept so the crash still reaches whichever handler was installed before this one.
        val previousHandler =
            Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->

            runCatching {

                // Building and saving sit inside runCatching so a failure while logging never
                // blocks the hand-off to the previous handler.
                val report = buildReport(
                    context = context,
                    thread = thread,
                    throwable = throwable
                )

                saveEverywhere(
                    context = context,
                    report = report
                )

            }

            if (previousHandler != null) {

                // If the previous handler itself fails, terminate the process directly.
                try {
                    previousHandler.uncaughtException(
                        thread,
                        throwable
                    )
                } catch (t: Throwable) {
                    android.os.Process.killProcess(
                        android.os.Process.myPid()
                    )
                    kotlin.system.exitProcess(10)
                }
            }
        }
    }

    private fun buildReport(
        context: Context,
        thread: Thread,
        throwable: Throwable
    ): String {

        // printStackTrace fills this in-memory buffer with the full trace, causes included, as
        // text.
        val writer = StringWriter()

        throwable.printStackTrace(
            PrintWriter(writer)
        )

        // Locale.US keeps every field in ASCII digits whatever the device locale; the Z field
        // appends the numeric zone offset.
        val timestamp = SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS Z",
            Locale.US
        ).format(Date())

        return buildString {

            appendLine("TELNETIA EARLY CRASH REPORT")
            appendLine("timestamp=$timestamp")
            appendLine("package=${context.packageName}")
            appendLine("thread=${thread.name}")
            appendLine("android_sdk=${Build.VERSION.SDK_INT}")
            appendLine(
                "device=${Build.MANUFACTURER} ${Build.MODEL}"
            )
            appendLine(
                "version_name=${versionName(context)}"
            )
            appendLine(
                "version_code=${versionCode(context)}"
            )

            appendLine()

            appendLine(
                "==================== STACKTRACE ===================="
            )

            appendLine(writer.toString())

            appendLine(
                "==================== END ===================="
            )
        }
    }

    private fun versionName(
        context: Context
    ): String {

        // A failed package lookup and a null versionName both give "unknown", so the report is
        // still built.
        return runCatching {

            context.packageManager
                .getPackageInfo(
                    context.packageName,
                    0
                )
                .versionName ?: "unknown"

        }.getOrDefault("unknown")
    }

    private fun versionCode(
        context: Context
    ): String {

        return runCatching {

            val info =
                context.packageManager
                    .getPackageInfo(
                        context.packageName,
                        0
                    )

            // longVersionCode exists only from API 28; older devices read the deprecated int field
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                info.longVersionCode.toString()
            else
                @Suppress("DEPRECATION")
                info.versionCode.toString()

        }.getOrDefault("unknown")
    }

    private fun saveEverywhere(
        context: Context,
        report: String
    ) {

        // Each target has its own runCatching, so one failing write does not skip the others.
        runCatching {

            File(
                context.filesDir,
                FILE_NAME
            ).writeText(report)
        }

        runCatching {

            val externalDir = File(
                context.getExternalFilesDir(null),
                EXTERNAL_DIR
            )

            externalDir.mkdirs()

            File(
                externalDir,
                FILE_NAME
            ).writeText(report)
        }

        runCatching {

            // Direct path into the shared Downloads/Telnetia folder, the same folder the
            // MediaStore entry below targets through RELATIVE_PATH.
            val downloadDir = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                ),
                "Telnetia"
            )

            downloadDir.mkdirs()

            File(
                downloadDir,
                FILE_NAME
            ).writeText(report)
        }

        runCatching {
            saveToDownloadsWithMediaStore(
                context = context,
                report = report
            )
        }
    }

    private fun saveToDownloadsWithMediaStore(
        context: Context,
        report: String
    ) {

        // RELATIVE_PATH, IS_PENDING and MediaStore.Downloads need API 29, so older devices get
        // only the direct file writes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return

        val resolver = context.contentResolver

        val values = ContentValues().apply {

            put(
                MediaStore.MediaColumns.DISPLAY_NAME,
                FILE_NAME
            )

            put(
                MediaStore.MediaColumns.MIME_TYPE,
                "text/plain"
            )

            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/Telnetia"
            )

            // IS_PENDING set to 1 hides the new item from other apps until it is reset to 0 after
            // the bytes are written.
            put(
                MediaStore.MediaColumns.IS_PENDING,
                1
            )
        }

        // Each call inserts a new row; a null Uri means no row was created and nothing is written.
        val itemUri = resolver.insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            values
        ) ?: return

        resolver.openOutputStream(itemUri)?.use {

            it.write(
                report.toByteArray(Charsets.UTF_8)
            )

            it.flush()
        }

        // Cleared so the update sends only IS_PENDING, not the name, type and path again.
        values.clear()

        values.put(
            MediaStore.MediaColumns.IS_PENDING,
            0
        )

        resolver.update(
            itemUri,
            values,
            null,
            null
        )
    }

    private const val FILE_NAME =
        "telnetia_latest_crash.txt"

    private const val EXTERNAL_DIR =
        "TelnetiaCrashReports"
}
