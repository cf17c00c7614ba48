/*
 * Name, quantity and context, each empty or zero when absent from JSON.
 */
package app.telnetia.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProductMention(
    val name: String = "",
    val qty: Int = 0,
    val context: String = "",
)
