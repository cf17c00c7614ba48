/*
 * Holds whether to create a reminder, plus its suggested time and reason.
 */
package app.telnetia.adaptive

data class ReminderSuggestion(
    val shouldCreateReminder: Boolean = false,
    val suggestedTime: String = "",
    val reason: String = ""
)
