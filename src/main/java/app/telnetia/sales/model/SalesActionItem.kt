/*
 * Describes a follow-up task whose due value is free text, "soon" by default, with callId left
 * null when unset.
 */
package app.telnetia.sales.model

data class SalesActionItem(
    val title: String = "",
    val due: String = "soon",
    val callId: String? = null
)
