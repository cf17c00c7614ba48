package app.telnetia.hardening

// Non-sensitive Telnetia runtime constants.
object SxConfig {
    const val BASE_URL = "https://tracker.example"
    const val TRACK_PATH = "/api/sx/track"
    /**
     * Kept with the leading plus; SxConversion strips it when building the wa.me link.
     */
    const val WHATSAPP = "+15550100100"
}
