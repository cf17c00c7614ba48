/*
 * Holds endpoint and support constants; BASE_URL is recomputed on each read, minus trailing
 * slashes.
 */
package app.telnetia.hardening

import app.telnetia.util.TelnetiaDomain

// Non-sensitive Telnetia runtime constants.
object SxConfig {
    val BASE_URL: String get() = TelnetiaDomain.API_BASE_URL.trimEnd('/')
    const val TRACK_PATH = "/api/sx/track"
    const val WHATSAPP = "+15550100100"
}
