/*
 * Converts SubscriptionStatusResponse to and from a JSON object with seven snake_case keys.
 * fromJson matches each key by its index in options, parses its value with the boolean,
 * nullable-string or int adapter, and clears that key's mask bit. Afterwards the mask selects
 * either the plain constructor or a cached reflective one that fills in the class defaults. toJson
 * writes every key in options order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SubscriptionStatusResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<SubscriptionStatusResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("sub_active", "sub_plan",
        "sub_balance", "sub_end_time", "sub_balance_reset_at", "pack_balance", "total_balance")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "subActive")

    /**
     * The three string keys share this adapter, and it passes a JSON null through as null instead
     * of throwing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "subPlan")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "subBalance")

    /**
     * Holds the reflectively found constructor after its first lookup.
     */
    @Volatile
    private var constructorRef: Constructor<SubscriptionStatusResponse>? = null

    override fun toString(): String = buildString(48) {
        append("GeneratedJsonAdapter(").append("SubscriptionStatusResponse").append(')') }

    /**
     * sub_active and the three int keys throw on a JSON null. Unknown keys are skipped, and a
     * repeated key keeps its last value.
     */
    override fun fromJson(reader: JsonReader): SubscriptionStatusResponse {
        // These starting values match the class defaults and give the primitive slots a value for
        // the reflective call.
        var subActive: Boolean? = false
        var subPlan: String? = null
        var subBalance: Int? = 0
        var subEndTime: String? = null
        var subBalanceResetAt: String? = null
        var packBalance: Int? = 0
        var totalBalance: Int? = 0
        var mask: Int = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    subActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "subActive", "sub_active", reader)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    // An explicit null still clears bit 0x2, so the key counts as present with a
                    // null value.
                    subPlan = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    subBalance = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("subBalance", "sub_balance", reader)
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    subEndTime = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x8.inv()
                }
                4 -> {
                    subBalanceResetAt = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    packBalance = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "packBalance", "pack_balance", reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    totalBalance = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "totalBalance", "total_balance", reader)
                    mask = mask and 0x40.inv()
                }
            }
        }
        reader.endObject()
        // The direct call needs all seven low bits cleared. For input {"sub_active":true}, the
        // mask ends as 0xfffffffe, so the else branch runs.
        if (mask == 0xffffff80.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            return SubscriptionStatusResponse(
                subActive = subActive as Boolean,
                subPlan = subPlan,
                subBalance = subBalance as Int,
                subEndTime = subEndTime,
                subBalanceResetAt = subBalanceResetAt,
                packBalance = packBalance as Int,
                totalBalance = totalBalance as Int
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<SubscriptionStatusResponse> = this.constructorRef ?:
                    SubscriptionStatusResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // For the {"sub_active":true} example, the bits left set make this constructor use
            // null for the plan and times and 0 for the three balances, while the trailing null
            // fills the marker parameter.
            return localConstructor.newInstance(subActive, subPlan, subBalance, subEndTime,
                    subBalanceResetAt, packBalance, totalBalance, mask, null)
        }
    }

    /**
     * A null value is rejected instead of being written.
     */
    override fun toJson(writer: JsonWriter, value: SubscriptionStatusResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sub_active")
        booleanAdapter.toJson(writer, value.subActive)
        writer.name("sub_plan")
        nullableStringAdapter.toJson(writer, value.subPlan)
        writer.name("sub_balance")
        intAdapter.toJson(writer, value.subBalance)
        writer.name("sub_end_time")
        nullableStringAdapter.toJson(writer, value.subEndTime)
        writer.name("sub_balance_reset_at")
        nullableStringAdapter.toJson(writer, value.subBalanceResetAt)
        writer.name("pack_balance")
        intAdapter.toJson(writer, value.packBalance)
        writer.name("total_balance")
        intAdapter.toJson(writer, value.totalBalance)
        writer.endObject()
    }
}
