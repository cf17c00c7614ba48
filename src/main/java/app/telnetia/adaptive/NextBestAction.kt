package app.telnetia.adaptive

/**
 * A concrete, prioritized follow-up step suggested after a conversation.
 *
 * Each action carries an [actionType] describing what kind of step it is
 * (send a message, schedule a meeting, create a reminder, ...).
 */
data class NextBestAction(
    val title: String = "",            // short imperative label for the button/card
    val description: String = "",      // one-line explanation of what to do and why
    val priority: Priority = Priority.MEDIUM,
    val dueTimeSuggestion: String = "Today", // "Today", "Within 2 hours", etc.
    val reason: String = "",           // why this action was suggested (transparency)
    val actionType: ActionType = ActionType.SEND_MESSAGE
)
