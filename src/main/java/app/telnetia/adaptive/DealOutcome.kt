/*
 * Holds one recorded outcome for an audio item, timestamped when created by default.
 */
package app.telnetia.adaptive

data class DealOutcome(val audioId: String, val status: DealOutcomeStatus, val note: String = "", val createdAt: Long = System.currentTimeMillis())
