/*
 * Response carrying greeting, name, stats and recent calls, each defaulted, with stats built by
 * HomeV2Stats' no-argument constructor.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HomeV2Response(
    val greeting: String = "Welcome",
    val name: String = "",
    val stats: HomeV2Stats = HomeV2Stats(),
    @Json(name = "recent_calls") val recentCalls: List<HomeV2RecentCall> = emptyList(),
)
