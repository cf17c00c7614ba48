/*
 * Holds one suggested action, its priority and reason, read from JSON.
 */
package app.telnetia.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NextBestAction(
    val action:   String = "",
    val priority: String = "medium",
    val why:      String = "",
)
