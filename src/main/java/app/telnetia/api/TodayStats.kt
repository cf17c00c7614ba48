/*
 * Holds today's transcript and minute counts, both of which are required in JSON.
 */
package app.telnetia.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TodayStats(
    val transcripts: Int,
    val minutes: Int,
)
