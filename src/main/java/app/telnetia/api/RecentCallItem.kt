/*
 * Holds one recent call entry mapped from JSON; call_id is required, and every other property has
 * a default used when its key is absent.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecentCallItem(
    @Json(name = "call_id")
    val callId: Long,
    val filename: String = "",
    @Json(name = "duration_s")
    val durationS: Int = 0,
    val status: String = "",
    @Json(name = "success_probability")
    val successProbability: Int? = null,
    val emotion: String? = null,
    val intent: String? = null,
    @Json(name = "created_at")
    val createdAt: Long = 0,
)
