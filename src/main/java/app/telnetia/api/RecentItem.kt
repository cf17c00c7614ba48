/*
 * Holds a recent item mapped from JSON; every property is required, and created_at maps to
 * createdAt.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecentItem(
    val id: Long,
    val name: String,
    val preview: String,
    @Json(name = "created_at")
    val createdAt: Long,
    val credits: Int,
)
