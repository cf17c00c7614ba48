/*
 * Launches AiSummaryV2Activity when invoked, using the held activity both to build the Intent and
 * to start it.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.content.Intent

internal class TranscriptionOpenAiSummary(
    private val activity: Activity,
) : Function0<Unit> {
    override fun invoke() {
        activity.startActivity(Intent(activity, AiSummaryV2Activity::class.java))
    }
}
