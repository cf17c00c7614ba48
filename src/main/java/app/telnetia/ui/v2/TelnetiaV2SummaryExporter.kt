/*
 * Builds a plain-text report from an audio item's AI fields, a fallback transcript or a
 * caller-supplied summary string, and saves it as a UTF-8 .txt file in a Telnetia folder under
 * Downloads. exportSummary derives a cleaned, timestamped file name and has buildBody assemble the
 * text. It then uses MediaStore on Android Q and later, or a direct file write on older versions.
 * Both writers report the outcome through Result instead of throwing, and no state is kept between
 * calls.
 */
package app.telnetia.ui.v2

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider

import app.telnetia.data.Transcript

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Export AI Summary + summary structured fields to Downloads/Telnetia.
 *
 * Writes the AI Summary text artifact. Pulls AI fields from the [V2AudioItem] when
 * available, otherwise from a [Transcript] entity.
 */
internal object TelnetiaV2SummaryExporter {

    /**
     * On success, displayPath and contentUri are filled, and sharableFile only by the legacy
     * writer; on failure, error holds a shortened message and errorCode is "io",
     * "permission_denied" or "unknown".
     */
    data class Result(
        val ok: Boolean,
        val displayPath: String? = null,
        val contentUri: Uri? = null,
        val sharableFile: File? = null,
        val error: String? = null,
        val errorCode: String? = null
    )

    fun exportSummary(
        context: Context,
        item: V2AudioItem?,
        fallback: Transcript? = null,
        currentSummary: String = ""
    ): Result {
        /**
         * Stamped to the second in the device's default time zone; Locale.US keeps the digits
         * ASCII.
         */
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        /**
         * The item name wins over the fallback's sourceName, and only the text after the last dot
         * is dropped, so "Call 01.m4a" becomes "Call 01".
         */
        val rawBase = (item?.name
            ?: fallback?.sourceName
            ?: "summary")
            .substringBeforeLast('.')
        /**
         * Disallowed characters become underscores, then the name is cut to 60 characters and edge
         * underscores are trimmed: "Call 01" gives "Telnetia_AI_Call_01_<stamp>.txt", while "###"
         * becomes "___", trims to empty and falls back to "summary".
         */
        val base = rawBase.ifBlank { "summary" }
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .take(60)
            .trim('_')
            .ifBlank { "summary" }
        val fileName = "Telnetia_AI_${base}_${stamp}.txt"

        val body = buildBody(item, fallback, currentSummary)
        /**
         * MediaStore.Downloads and RELATIVE_PATH exist only from API 29, which is Q.
         */
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            writeViaMediaStore(context, fileName, body)
        } else {
            writeViaLegacyPublicDownloads(context, fileName, body)
        }
    }

    /**
     * Header metadata comes from the item when present; the fallback is used only when item is
     * null, and then shows its duration in seconds and its language.
     */
    private fun buildBody(item: V2AudioItem?, fallback: Transcript?, currentSummary: String): String {
        val sb = StringBuilder()
        val nowStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

        sb.appendLine("=======================================================")
        sb.appendLine("  TELNETIA -- AI SUMMARY EXPORT")
        sb.appendLine("=======================================================")
        sb.appendLine()
        sb.appendLine("Generated: $nowStr")
        if (item != null) {
            sb.appendLine("Audio:     ${item.name}")
            if (item.durationLabel.isNotBlank()) sb.appendLine("Duration:  ${item.durationLabel}")
            if (item.timeLabel.isNotBlank()) sb.appendLine("Captured:  ${item.timeLabel}")
            if (item.credits > 0) sb.appendLine("Credits:   ${item.credits}")
            // processedAt is formatted as epoch milliseconds; zero or below is treated as unset
            // and omitted.
            if (item.processedAt > 0) {
                sb.appendLine("Processed: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(item.processedAt))}")
            }
            // The server ID is printed only when it is non-null and positive.
            item.serverTranscriptId?.takeIf { it > 0 }?.let {
                sb.appendLine("Server ID: $it")
            }
        } else if (fallback != null) {
            sb.appendLine("Audio:     ${fallback.sourceName}")
            sb.appendLine("Duration:  ${fallback.durationSeconds}s")
            sb.appendLine("Language:  ${fallback.language}")
        }
        sb.appendLine()

        // Main summary
        val mainSummary = item?.summaryText?.takeIf { it.isNotBlank() }
            ?: fallback?.summaryText?.takeIf { it.isNotBlank() }
            ?: currentSummary.takeIf { it.isNotBlank() && !it.startsWith("Summary not ready") }
            ?: "(summary not available)"

        // The summary is the first non-blank of item, fallback and currentSummary, but a
        // currentSummary starting with "Summary not ready" is treated as a placeholder and
        // skipped; otherwise "(summary not available)" is printed, so this section is never empty.
        sb.appendLine("--- SUMMARY ---------------------------------------------")
        sb.appendLine(mainSummary)
        sb.appendLine()

        // The optional sections below are read only from the item and only when non-blank, so an
        // export from a fallback alone carries just the summary and transcript.
        item?.keyPointsText?.takeIf { it.isNotBlank() }?.let {
            sb.appendLine("--- KEY POINTS ------------------------------------------")
            sb.appendLine(it)
            sb.appendLine()
        }
        item?.decisionsText?.takeIf { it.isNotBlank() }?.let {
            sb.appendLine("--- DECISIONS -------------------------------------------")
            sb.appendLine(it)
            sb.appendLine()
        }
        item?.nextStepsText?.takeIf { it.isNotBlank() }?.let {
            sb.appendLine("--- NEXT STEPS ------------------------------------------")
            sb.appendLine(it)
            sb.appendLine()
        }
        item?.dealText?.takeIf { it.isNotBlank() }?.let {
            sb.appendLine("--- DEAL INTELLIGENCE -----------------------------------")
            sb.appendLine(it)
            sb.appendLine()
        }
        item?.coachText?.takeIf { it.isNotBlank() }?.let {
            sb.appendLine("--- AI COACH --------------------------------------------")
            sb.appendLine(it)
            sb.appendLine()
        }
        item?.followupText?.takeIf { it.isNotBlank() }?.let {
            sb.appendLine("--- FOLLOW-UP DRAFT -------------------------------------")
            sb.appendLine(it)
            sb.appendLine()
        }
        item?.speakerText?.takeIf { it.isNotBlank() }?.let {
            sb.appendLine("--- SPEAKERS --------------------------------------------")
            sb.appendLine(it)
            sb.appendLine()
        }

        // The transcript follows the same item-then-fallback order, and its section is left out
        // when neither has text.
        val fullTranscript = item?.transcriptText?.takeIf { it.isNotBlank() }
            ?: fallback?.transcriptText?.takeIf { it.isNotBlank() }
        if (!fullTranscript.isNullOrBlank()) {
            sb.appendLine("--- FULL TRANSCRIPT -------------------------------------")
            sb.appendLine(fullTranscript)
            sb.appendLine()
        }

        sb.appendLine("--- DISCLAIMER ------------------------------------------")
        sb.appendLine("AI summaries may contain errors. Verify names, numbers, and")
        sb.appendLine("decisions against the audio source before sharing externally.")
        sb.appendLine()
        // The footer reuses nowStr, so the header and footer times match.
        sb.appendLine("Generated by Telnetia -- $nowStr")
        return sb.toString()
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun writeViaMediaStore(ctx: Context, fileName: String, body: String): Result {
        return try {
            val resolver = ctx.contentResolver
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                // The entry lands under Downloads/Telnetia. displayPath below is built by hand to
                // match, not read back from MediaStore.
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Telnetia")
                // While IS_PENDING is 1, the entry is hidden from other apps; it is cleared only
                // after the bytes are written and the stream is closed.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            // A null insert ends the export as an "io" failure before anything is written.
            val uri: Uri = resolver.insert(collection, values)
                ?: return Result(false, error = "MediaStore insert returned null", errorCode = "io")
            // use closes the stream before the pending flag is cleared; a null stream is reported
            // as "io".
            resolver.openOutputStream(uri)?.use { out ->
                out.write(body.toByteArray(Charsets.UTF_8))
                out.flush()
            } ?: return Result(false, error = "openOutputStream returned null", errorCode = "io")
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            Result(true, displayPath = "Downloads/Telnetia/$fileName", contentUri = uri)
        } catch (e: SecurityException) {
            // SecurityException is caught before Throwable so that it gets its own code; its
            // message is cut to 120 characters, and other messages to 160.
            Result(false, error = "Permission denied: ${e.message?.take(120).orEmpty()}", errorCode = "permission_denied")
        } catch (e: Throwable) {
            Result(false, error = e.message?.take(160) ?: "unknown export error", errorCode = "unknown")
        }
    }

    private fun writeViaLegacyPublicDownloads(ctx: Context, fileName: String, body: String): Result {
        return try {
            @Suppress("DEPRECATION")
            val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The result of mkdirs is ignored; if the folder can't be made, the write below throws
            // and is caught as a failure.
            val telnetiaDir = File(downloads, "Telnetia").apply { mkdirs() }
            val outFile = File(telnetiaDir, fileName)
            outFile.outputStream().use { out ->
                out.write(body.toByteArray(Charsets.UTF_8))
            }
            val uri = try {
                FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", outFile)
            } catch (_: Throwable) {
                Uri.fromFile(outFile)
            }
            // Unlike the MediaStore path, displayPath here is the absolute file path, and the File
            // itself is returned for sharing.
            Result(true, displayPath = outFile.absolutePath, contentUri = uri, sharableFile = outFile)
        } catch (e: SecurityException) {
            Result(false, error = "Permission denied: ${e.message?.take(120).orEmpty()}", errorCode = "permission_denied")
        } catch (e: Throwable) {
            Result(false, error = e.message?.take(160) ?: "unknown export error", errorCode = "unknown")
        }
    }
}
