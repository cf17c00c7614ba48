/*
 * Gson maps this record of one signal: a type, a value defaulting to 0.0, and an optional call id
 * and metadata.
 */
package app.telnetia.personal

import com.google.gson.annotations.SerializedName

data class CoachingSignal(
    @SerializedName("signal_type")  val signalType: String,
    @SerializedName("signal_value") val signalValue: Double = 0.0,
    @SerializedName("call_id")      val callId: String? = null,
    val meta: Map<String, Any>? = null
)
