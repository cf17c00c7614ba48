/*
 * Opens an item's transcript as a no-argument callback; any throwable from openTranscript becomes
 * a short toast with its message instead of propagating.
 */
package app.telnetia.ui.v2

import android.widget.Toast

internal class OpenTranscriptAction(
    private val activity: ScannedAudioInboxV725Activity,
    private val item: V2AudioItem,
) : () -> Unit {
    override fun invoke() {
        try {
            activity.openTranscript(item)
        } catch (t: Throwable) {
            Toast.makeText(activity, "Open failed: " + t.message, Toast.LENGTH_SHORT).show()
        }
    }
}
