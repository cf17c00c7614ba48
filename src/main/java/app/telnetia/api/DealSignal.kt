package app.telnetia.api

import com.squareup.moshi.JsonClass

/** 구매 신호 1건. */
@JsonClass(generateAdapter = true)
data class DealSignal(
    val signal: String = "",
    val type: String = "",
    val confidence: String = "medium",
)
