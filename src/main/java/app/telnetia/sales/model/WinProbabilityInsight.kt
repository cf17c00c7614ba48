/*
 * Pairs a whole-number win percentage with lists of positive and negative signal texts.
 */
package app.telnetia.sales.model

data class WinProbabilityInsight(
    val percent: Int = 0,
    val positiveSignals: List<String> = emptyList(),
    val negativeSignals: List<String> = emptyList(),
)
