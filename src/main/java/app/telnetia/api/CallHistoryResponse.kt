/*
 * Wraps a history reply's list of calls; a missing calls key gives an empty list.
 */
package app.telnetia.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CallHistoryResponse(
    val calls: List<CallHistoryItem> = emptyList(),
)
