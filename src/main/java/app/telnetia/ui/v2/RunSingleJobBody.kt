/*
 * Runs one audio item through API processing, marking it in progress, turning processing
 * percentages into stage names for the caller's callback, and converting the outcome into a
 * V2ProcessResult. A thrown error marks the item FAILED and is classified by the repository. On
 * success the payload is applied first, and only a positive server id counts as Ok.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.util.Log

import app.telnetia.TelnetiaApplication
import app.telnetia.util.SilentCatch
import kotlinx.coroutines.CancellationException

private suspend fun runSingleJobBody(
    context: Context,
    item: V2AudioItem,
    onStageProgress: suspend (stage: String, pct: Int) -> Unit,
): V2AudioRepository.V2ProcessResult {
    val app = context.applicationContext as TelnetiaApplication

    item.status = V2AudioStatus.IN_PROGRESS
    item.progress = 8
    item.lastError = null
    // A throwing progress listener is recorded and ignored, so it cannot abort the job.
    try { onStageProgress("uploading", 10) } catch (expected: Throwable) { SilentCatch.record(expected) }

    val payload = try {
        V2AudioRepository.processWithApi(app, item) { pct ->
            item.progress = pct
            // Percent maps to stage by threshold: for example, 45 reports "transcribing", 85
            // "analyzing", and 90 or more "summary".
            val stage = when {
                pct < 30 -> "uploading"
                pct < 70 -> "transcribing"
                pct < 90 -> "analyzing"
                else -> "summary"
            }
            try { onStageProgress(stage, pct) } catch (expected: Throwable) { SilentCatch.record(expected) }
        }
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (e: Throwable) {
        Log.w("V2Audio", "runSingleJob failed: ${e.message ?: e.javaClass.simpleName}")
        item.lastError = e.message?.take(160)
        item.status = V2AudioStatus.FAILED
        val (code, userMsg, alreadyCharged) = V2AudioRepository.classifyTranscribeError(e)
        return V2AudioRepository.V2ProcessResult.Failed(code, userMsg, alreadyCharged)
    }

    // Apply payload to item
    V2AudioRepository.applyPayload(app, item, payload)
    // A missing id becomes 0 and falls into the failure branch, even though the payload has
    // already been applied to the item.
    val transcriptId = payload.serverId ?: 0L
    return if (transcriptId > 0L) {
        V2AudioRepository.V2ProcessResult.Ok(
            transcriptId,
            payload.creditsCharged,
            payload.balanceRemaining,
        )
    } else {
        item.status = V2AudioStatus.FAILED
        V2AudioRepository.V2ProcessResult.Failed(
            "no_transcript_id",
            "Server did not return a transcript ID.",
            false,
        )
    }
}
