/*
 * Keeps integer counters in a private shared preferences file: record() adds to counters for a
 * processed call, and insights() reads them back as advice. Keys are a prefix plus an enum name or
 * signal label, such as call_SALES or objection_PRICE. insights() also reads won and lost totals
 * from DealOutcomeStore.
 */
package app.telnetia.adaptive

import android.content.Context

/** Local learning memory: counters of call patterns kept in shared preferences. */
class ConversationPatternStore(private val context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("telnetia_adaptive_patterns", Context.MODE_PRIVATE)

    fun record(result: AdaptiveCoachResult) {
        increment("call_${result.callType.name}")
        increment("stage_${result.dealStage.name}")
        result.objections.forEach { increment("objection_${it.category.name}") }
        // Buying and risk counters are keyed by the signal's label text, so changing a label
        // starts a new counter.
        result.buyingSignals.forEach { increment("buying_${it.signal}") }
        result.riskSignals.forEach { increment("risk_${it.signal}") }
        // This adds at most one per call, however many gap lines mention next-step or closing. The
        // match ignores case.
        if (result.userMistakesOrGaps.any { it.contains("next-step", true) || it.contains("closing", true) }) increment("gap_missing_close")
        prefs.edit().putLong("last_recorded_at", System.currentTimeMillis()).apply()
    }

    private fun increment(key: String) {
        // Each increment reads the stored value, adds one and writes it in its own edit. Missing
        // keys start from zero.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
    }

    fun insights(): List<String> {
        val priceObjections = prefs.getInt("objection_PRICE", 0)
        val trustObjections = prefs.getInt("objection_TRUST", 0)
        val missingClose = prefs.getInt("gap_missing_close", 0)
        // Sales, follow-up and negotiation calls are summed into one figure.
        val salesCalls = prefs.getInt("call_SALES", 0) + prefs.getInt("call_FOLLOW_UP", 0) + prefs.getInt("call_NEGOTIATION", 0)
        val won = DealOutcomeStore(context).count(DealOutcomeStatus.WON)
        val lost = DealOutcomeStore(context).count(DealOutcomeStatus.LOST)
        return buildList {
            if (priceObjections > 0) add("Price objections appeared $priceObjections time(s). Prepare value proof and pricing comparison.")
            if (trustObjections > 0) add("Trust concerns appeared $trustObjections time(s). Share proof, reviews, and process clarity earlier.")
            if (missingClose > 0) add("You often miss asking a clear closing question. End calls with a specific next step.")
            if (won + lost > 0) add("Outcome history: $won won · $lost lost. Keep marking outcomes to improve guidance.")
            if (salesCalls > 0) add("Hot leads and follow-ups are tracked locally from your processed call history.")
            // Up to five messages can be added. When all five conditions hold, take(4) drops the
            // sales-calls line, and the placeholder appears only when nothing else was added.
            if (isEmpty()) add("User Growth Insights will appear as you process calls and mark outcomes.")
        }.take(4)
    }
}
