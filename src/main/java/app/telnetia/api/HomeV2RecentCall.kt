/*
 * Recent call entry read from JSON; only id is required, and the other fields fall back to
 * defaults when absent.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HomeV2RecentCall(
    val id: Long,
    @Json(name = "contact_name") val contactName: String = "Unknown",
    @Json(name = "time_label") val timeLabel: String = "",
    val duration: String = "",
)
