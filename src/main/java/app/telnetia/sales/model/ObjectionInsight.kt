/*
 * Holds one objection's category, integer severity and suggested reply, defaulting to empty
 * strings and zero.
 */
package app.telnetia.sales.model

data class ObjectionInsight(
    val category: String = "",
    val severity: Int = 0,
    val recommendedResponse: String = ""
)
