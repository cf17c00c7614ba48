/*
 * Enumerates the eight status values an audio item can carry.
 */
package app.telnetia.ui.v2

enum class V2AudioStatus {
    NEW,
    NOT_PROCESSED,
    QUEUED,
    IN_PROGRESS,
    COMPLETED,
    FAILED,
    REFUNDED,
    LOW_CONFIDENCE_DONE,
}
