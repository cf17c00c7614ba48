/*
 * One follow-up action in which only the action text is required.
 */
package app.telnetia.ui.insights

/**
 * Priority defaults to "Medium" and accepts any string.
 */
data class FollowUpItem(
    val action: String,
    val owner: String? = null,
    val due: String? = null,
    val priority: String = "Medium"
)
