package app.telnetia.core.auditfix

/**
 * Central privacy switch for recording-related capabilities. A recorder can only
 * start when an explicit user action is present and its visible UI is active.
 */
object RecordingGuard {
    @Volatile var explicitUserAction = false
    @Volatile var visibleRecordingUi = false

    /**
     * Both flags must be true. Each is volatile, but the pair is not read as one atomic step.
     */
    fun allowStart(): Boolean = explicitUserAction && visibleRecordingUi
    fun reset() { explicitUserAction = false; visibleRecordingUi = false }
}
