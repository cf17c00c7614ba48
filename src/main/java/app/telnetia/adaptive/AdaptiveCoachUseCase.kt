/*
 * Passes one analysis request unchanged to an engine created once per use case, returning the
 * engine's result or letting its exceptions propagate.
 */
package app.telnetia.adaptive

import android.content.Context

class AdaptiveCoachUseCase(
    context: Context
) {
    private val engine: AdaptiveCoachEngine = HybridAdaptiveCoachEngine(context.applicationContext)

    fun execute(
        audioId: String,
        transcript: String,
        summary: String,
        transcriptId: Long? = null
    ): AdaptiveCoachResult {
        return engine.analyze(
            audioId,
            transcript,
            summary,
            transcriptId
        )
    }
}
