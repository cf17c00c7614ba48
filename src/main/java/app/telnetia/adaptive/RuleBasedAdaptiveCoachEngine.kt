/*
 * Returns the stored coaching result for an audio id when no new text arrives, otherwise reruns
 * the rule-based fallback with the saved profile and stores the result.
 */
package app.telnetia.adaptive

import android.content.Context

class RuleBasedAdaptiveCoachEngine(private val context: Context) : AdaptiveCoachEngine {
    private val profileStore = UserAdaptiveProfileStore(context)
    private val repository = AdaptiveCoachRepository(context)
    private val fallback = AdaptiveCoachFallback()

    override fun analyze(audioId: String, transcript: String?, summary: String?, transcriptId: Long?): AdaptiveCoachResult {
        val existing = repository.getResult(audioId)
        // A stored result is reused only when transcript and summary are both null or blank.
        if (existing != null && transcript.isNullOrBlank() && summary.isNullOrBlank()) return existing
        val profile = profileStore.getProfile()
        val result = fallback.analyze(audioId, transcript.orEmpty(), summary.orEmpty(), profile, transcriptId)
        repository.saveResult(result)
        return result
    }
}
