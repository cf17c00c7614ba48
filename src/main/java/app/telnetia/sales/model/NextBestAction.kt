package app.telnetia.sales.model

/**
 * The one step to take after a call. dueBy ("today", "this_week") and channel ("email", "call")
 * are free text keys, not dates or enums, so a backend result can carry its own values.
 */
data class NextBestAction(
    val action: String,
    val dueBy: String,
    val channel: String,
    val rationale: String,
)
