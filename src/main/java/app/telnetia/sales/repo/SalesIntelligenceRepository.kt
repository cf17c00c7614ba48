package app.telnetia.sales.repo

import android.content.Context
import app.telnetia.sales.engine.SalesIntelligenceEngine
import app.telnetia.sales.model.SalesInsightContext
import app.telnetia.sales.model.SalesInsightResult

/**
 * Facade over the backend result and the on-device fallback.
 *
 * Uses the backend result when one is available; otherwise returns the
 * transcript-based result of [SalesIntelligenceEngine].
 */
public class SalesIntelligenceRepository(
    private val context: Context,
) {

    private val engine = SalesIntelligenceEngine(context)

    fun analyze(callId: String, ctx: SalesInsightContext): SalesInsightResult {
        // Any exception from the backend call is swallowed and treated as no result, so a failure
        // always falls through to the on-device engine.
        val hosted = runCatching { fetchFromBackend(callId, ctx) }.getOrNull()
        if (hosted != null) {
            return hosted.copy(source = "backend")
        }

        // The explicit callId replaces whatever callId ctx already carried.
        return engine.analyze(ctx.copy(callId = callId))
    }

    // No backend is connected yet, so this always yields no result.
    private fun fetchFromBackend(callId: String, ctx: SalesInsightContext): SalesInsightResult? {
        return null
    }
}
