/*
 * Holds one user's aggregated insights, mapped from snake_case JSON names by Gson annotations;
 * every field has a default, so the class can also be built with no arguments.
 */
package app.telnetia.personal

import com.google.gson.annotations.SerializedName

data class PersonalInsights(
    @SerializedName("user_id")      val userId: String = "",
    @SerializedName("total_calls")  val totalCalls: Int = 0,
    @SerializedName("by_signal")    val bySignal: Map<String, Double> = emptyMap(),
    @SerializedName("top_weak")     val topWeak: List<String> = emptyList(),
    @SerializedName("top_strong")   val topStrong: List<String> = emptyList(),
    @SerializedName("coach_hint")   val coachHint: String = "",
    @SerializedName("refreshed_at") val refreshedAt: Long = 0L
)
