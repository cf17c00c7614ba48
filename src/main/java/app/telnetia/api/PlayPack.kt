package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A Play credit pack as delivered in backend JSON.
 */
@JsonClass(generateAdapter = true)
data class PlayPack(
    @Json(name = "product_id")    val productId: String,
    val name: String,
    val credits: Int,
    @Json(name = "base_credits")  val baseCredits: Int = 0,
    @Json(name = "bonus_credits") val bonusCredits: Int = 0,
    val description: String = "",
    val featured: Boolean = false,
)
