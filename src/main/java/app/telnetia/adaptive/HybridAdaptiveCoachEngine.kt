/*
 * Delegates analysis to the rule-based engine and relabels each result's source as HYBRID, passing
 * every other field through unchanged.
 */
package app.telnetia.adaptive

import android.content.Context

class HybridAdaptiveCoachEngine(private val context: Context) : AdaptiveCoachEngine { private val rule = RuleBasedAdaptiveCoachEngine(context); override fun analyze(audioId: String, transcript: String?, summary: String?, transcriptId: Long?): AdaptiveCoachResult = rule.analyze(audioId, transcript, summary, transcriptId).copy(source = AdaptiveCoachSource.HYBRID) }
