package app.telnetia.sales.model

/**
 * Follow-up texts for one call: a full email ([long]), a one-line message ([short]) and the note
 * to keep in the customer's memory.
 */
data class FollowupDraft(
    val long: String,
    val short: String,
    val memoryNote: String,
)
