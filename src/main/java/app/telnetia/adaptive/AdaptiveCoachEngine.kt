/*
 * Declares one operation that turns an audio's optional transcript and summary into a coaching
 * result.
 */
package app.telnetia.adaptive

interface AdaptiveCoachEngine {
    fun analyze(audioId: String, transcript: String?, summary: String?, transcriptId: Long? = null): AdaptiveCoachResult
}
