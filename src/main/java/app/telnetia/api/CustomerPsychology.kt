package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** 손님의 심리 신호. 모든 필드 기본값을 두어 응답이 살짝 비어도 파싱된다. */
@JsonClass(generateAdapter = true)
data class CustomerPsychology(
    val urgency: Int = 0,
    @Json(name = "price_sensitivity") val priceSensitivity: Int = 0,
    @Json(name = "decision_style") val decisionStyle: String = "",
    val summary: String = "",
)
