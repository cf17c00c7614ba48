package app.telnetia.ui.v2

/**
 * What processing one scanned audio item yields before it is applied to the item and stored as a
 * transcript. [synced] is false for a payload made on the device without the backend; such a
 * payload marks the item failed instead of creating a transcript. [serverId] is the backend's
 * transcript id, null when the backend gave none; [balanceRemaining] is the wallet balance after
 * this item, which replaces the local balance when it is 0 or more.
 */
data class ProcessPayload(
    val transcript: String,
    val summary: String,
    val language: String,
    val durationSeconds: Int,
    val creditsCharged: Int,
    val serverId: Long?,
    val balanceRemaining: Int,
    val synced: Boolean,
)
