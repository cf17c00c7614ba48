package app.telnetia.ui.v2

/**
 * Equality and hashCode include the var fields, so changing status, progress or any text while an
 * item is a map key or in a hash set breaks lookup.
 */
data class V2AudioItem(
    val id: String,
    val name: String,
    val path: String,
    val timeLabel: String,
    val durationLabel: String,
    val durationSeconds: Int,
    val sizeLabel: String,
    val credits: Int,
    val contentUri: String? = null,
    var status: V2AudioStatus = V2AudioStatus.NOT_PROCESSED,
    var progress: Int = 0,
    var transcriptId: Long? = null,
    var serverTranscriptId: Long? = null,
    var transcriptText: String = "",
    var summaryText: String = "",
    var keyPointsText: String = "",
    var decisionsText: String = "",
    var nextStepsText: String = "",
    var followupText: String = "",
    var coachText: String = "",
    var dealText: String = "",
    var speakerText: String = "",
    var lastError: String? = null,
    var processedAt: Long = 0,
    var synced: Boolean = false,
    var jobId: Long? = null,
    var serverCandidateId: String? = null
) {
    /**
     * Short note on the item's last processing attempt ("Queued for retry", "Failed • credits not
     * charged"). Declared outside the constructor, so it stays out of equals and the disk cache.
     */
    var syncedLabel: String = ""
}
