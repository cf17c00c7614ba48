package app.telnetia.ui.v2

/**
 * Names the processing step a progress percentage belongs to, so single-job progress reads as a
 * stage ("Transcribing audio") instead of a bare number. The bands follow the progress points that
 * V2AudioRepository.processWithApi reports: upload below 30, transcription up to 69, analysis up
 * to 89, the summary from 90.
 */
object V2Steps {
    fun labelForProgress(pct: Int): String = when {
        pct < 30 -> "Uploading securely"
        pct < 70 -> "Transcribing audio"
        pct < 90 -> "Analyzing conversation"
        else -> "Creating AI summary"
    }
}
