package app.telnetia.ai

/**
 * Sealed state of an AI summary as it moves through processing.
 */
sealed class AiSummaryState {
    object Loading : AiSummaryState()
    /** Waiting to be processed, with an optional position in the queue. */
    data class Queued(val positionInQueue: Int? = null) : AiSummaryState()
    /**
     * Progress is shown as given, so 40 reads "Uploading… 40%"; nothing here limits it to 0..100.
     */
    data class Uploading(val progress: Int = 0) : AiSummaryState()
    data class Transcribing(val progress: Int = 0) : AiSummaryState()
    data class Analyzing(val progress: Int = 0) : AiSummaryState()
    data class Completed(val content: AiSummaryContent) : AiSummaryState()
    /**
     * creditsCharged is a yes/no flag here, not a count like AiSummaryRecord.creditsCharged.
     */
    data class Failed(
        val userMessage: String,
        val errorCode: String,
        val canRetry: Boolean,
        val creditsCharged: Boolean,
    ) : AiSummaryState()
    object EmptyNoTranscript : AiSummaryState()

    /** Short display label for the state. */
    fun label(): String = when (this) {
        is Loading -> "Loading"
        is Queued -> "Queued" + (positionInQueue?.let { " #$it" } ?: "")
        is Uploading -> "Uploading… $progress%"
        is Transcribing -> "Transcribing… $progress%"
        is Analyzing -> "Analyzing… $progress%"
        is Completed -> "Completed"
        is Failed -> "Failed"
        is EmptyNoTranscript -> "Empty"
    }

    /**
     * Only Completed, Failed and EmptyNoTranscript are terminal; Loading, Queued and the three
     * progress states are not.
     */
    val isTerminal: Boolean get() = this is Completed || this is Failed || this is EmptyNoTranscript
}
