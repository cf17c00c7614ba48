/*
 * Holds coaching feedback as lists of strengths and improvements plus one suggested phrase, all
 * empty by default.
 */
package app.telnetia.sales.model

data class SalesCoachingInsight(
    val whatWorked: List<String> = emptyList(),
    val whatToImprove: List<String> = emptyList(),
    val phraseToTry: String = ""
)
