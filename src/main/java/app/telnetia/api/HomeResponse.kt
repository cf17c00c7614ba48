/*
 * Models the home JSON payload; @Json maps the snake_case list keys, and an absent recent_calls
 * becomes an empty list.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HomeResponse(
    val user: HomeUser,
    val today: TodayStats,
    @Json(name = "recent_transcripts") val recentTranscripts: List<RecentItem>,
    @Json(name = "recent_calls") val recentCalls: List<RecentCallItem> = emptyList(),
    val packs: List<PackInfo>,
)
