/*
 * Runs each selected audio item through the cloud API, falling back to a local payload on any
 * non-cancellation failure, and then applies the result. Progress callbacks run on the main
 * dispatcher after each change.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.util.Log
import app.telnetia.TelnetiaApplication
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun processSelectedItems(
    context: Context,
    onProgress: suspend (V2AudioItem) -> Unit,
) {
    val application = context.applicationContext as TelnetiaApplication
    val selected = V2AudioRepository.selectedItems()
    // The list is cleared before the empty check, so an empty selection still resets the previous
    // run's record.
    V2AudioRepository.lastProcessedIds.clear()
    if (selected.isEmpty()) return

    selected.forEach { item ->
        item.status = V2AudioStatus.IN_PROGRESS
        item.progress = 8
        item.lastError = null
        withContext(Dispatchers.Main) { onProgress(item) }

        val payload = try {
            V2AudioRepository.processWithApi(application, item) { progress ->
                item.progress = progress
                withContext(Dispatchers.Main) { onProgress(item) }
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: Throwable) {
            Log.w("V2AudioRepository", "Cloud process fallback for ${item.name}: ${error.message}")
            // Keeps at most 160 characters of the message.
            item.lastError = error.message?.take(160)
            V2AudioRepository.localPayload(item)
        }

        V2AudioRepository.applyPayload(application, item, payload)
        V2AudioRepository.lastProcessedIds.add(item.id)
        // After the loop, activeItemId holds the last item processed.
        V2AudioRepository.activeItemId = item.id
        withContext(Dispatchers.Main) { onProgress(item) }
        delay(180)
    }
}
