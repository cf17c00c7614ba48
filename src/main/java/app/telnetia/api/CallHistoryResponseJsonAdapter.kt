/*
 * Converts between a JSON object with a "calls" array and CallHistoryResponse. Reading walks the
 * object's names, hands the "calls" value to a list adapter and skips any other name. It then
 * builds the result with the plain constructor if "calls" was read, or otherwise with a defaults
 * constructor that is looked up by reflection once and cached. Writing always emits "calls" using
 * the same list adapter.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CallHistoryResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CallHistoryResponse>() {
    /**
     * selectName returns 0 for "calls" and -1 for any name not listed here.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("calls")

    private val listOfCallHistoryItemAdapter: JsonAdapter<List<CallHistoryItem>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, CallHistoryItem::class.java), emptySet(), "calls")

    /**
     * Volatile so a constructor cached by one thread is visible to others; a race only repeats the
     * lookup.
     */
    @Volatile
    private var constructorRef: Constructor<CallHistoryResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CallHistoryResponse)"

    override fun fromJson(reader: JsonReader): CallHistoryResponse {
        var calls: List<CallHistoryItem>? = null
        // Set bits mark parameters absent from the JSON, so their Kotlin defaults apply.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null for calls throws instead of falling back to the
                    // default.
                    calls = listOfCallHistoryItemAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("calls", "calls", reader)
                    // Clearing bit 0 marks calls as supplied; with a single parameter, -2 means
                    // nothing is missing.
                    mask0 = -2
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"calls":[]} leaves mask -2 and takes this path, while {} keeps -1 and uses
        // the defaults constructor.
        if (mask0 == -2) {
            return CallHistoryResponse(
                calls = calls as List<CallHistoryItem>,
            )
        }
        // Use the synthetic defaults constructor for the missing fields.
        val localConstructor: Constructor<CallHistoryResponse> = this.constructorRef
            ?: CallHistoryResponse::class.java.getDeclaredConstructor(
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // calls is null here, and bit 0 of the mask makes the constructor use its default; the
        // trailing null fills the marker parameter.
        return localConstructor.newInstance(calls, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value_: CallHistoryResponse?) {
        if (value_ == null) {
            // A null value is rejected here, so nullable values need the nullSafe wrapper.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("calls")
        listOfCallHistoryItemAdapter.toJson(writer, value_.calls)
        writer.endObject()
    }
}
