/*
 * Response body where only ok is required and every other field falls back to the default given
 * here when its key is absent.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayVerifyResponse(
    val ok: Boolean,
    @Json(name = "credits_added") val creditsAdded: Int? = null,
    val balance: Int? = null,
    val tier: String? = null,
    @Json(name = "already_credited") val alreadyCredited: Boolean = false,
    @Json(name = "should_acknowledge") val shouldAcknowledge: Boolean = true,
    val detail: String? = null,
)
