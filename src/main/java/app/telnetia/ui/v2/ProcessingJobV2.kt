/*
 * Holds one processing job's state: fixed identity, file, duration and size fields, plus mutable
 * status, progress, retry and lock fields that can be updated in place.
 */
package app.telnetia.ui.v2

/**
 * Equals and hashCode cover every constructor property, including the var ones, so changing status
 * or progress on a job already used as a hash key changes its hash; createdAt and updatedAt have
 * no defaults and must be passed.
 */
data class ProcessingJobV2(
    val id:             String,
    val name:           String,
    val path:           String,
    val timeLabel:      String,
    val durationLabel:  String,
    val durationSeconds: Int,
    val sizeLabel:      String,
    val credits:        Int,
    var status:         String,
    var stage:          String,
    var progress:       Int,
    var etaSec:         Int,
    var position:       Int,
    var total:          Int,
    var message:        String,
    var errorMessage:   String?  = null,
    var transcriptId:   Long?    = null,
    var createdAt:      Long,
    var updatedAt:      Long,
    var attempts:       Int      = 0,
    var maxAttempts:    Int      = 3,
    var nextRetryAt:    Long     = 0,
    var lastHeartbeatAt: Long    = 0,
    var lockedBy:       String?  = null,
    var lockExpiresAt:  Long     = 0,
)
