/*
 * Holds one follow-up template with its tone and channel, ready to copy and share by default.
 */
package app.telnetia.adaptive

data class FollowUpMessage(val tone: FollowUpTone = FollowUpTone.PROFESSIONAL, val channel: FollowUpChannel = FollowUpChannel.GENERAL, val message: String = "", val copyReady: Boolean = true, val shareReady: Boolean = true)
