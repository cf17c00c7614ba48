/*
 * A pattern key with its count; lastSeenAt defaults to the creation time in milliseconds.
 */
package app.telnetia.adaptive

data class ConversationPattern(
    val key: String,
    val count: Int,
    val lastSeenAt: Long = System.currentTimeMillis()
)
