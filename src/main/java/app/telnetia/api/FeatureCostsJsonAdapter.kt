/*
 * Converts FeatureCosts to and from a JSON object with five integer keys. fromJson reads the keys
 * in any order through the options table and one shared Int adapter, and records in a bitmask
 * which keys appeared. If every key was present it calls the constructor directly. Otherwise it
 * calls a reflectively located constructor with that mask, and the lookup is cached in
 * constructorRef for later reads. toJson writes all five keys in a fixed order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FeatureCostsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FeatureCosts>() {
    /**
     * Order matters: selectName returns the position of the matched key in this list, so 0 is
     * transcribe_per_min and 4 is followup, matching the when branches below; any other key yields
     * -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("transcribe_per_min",
        "summary", "coach", "insights", "followup")

    /**
     * One Int adapter serves all five properties; the name argument only labels it.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "transcribePerMin")

    @Volatile
    private var constructorRef: Constructor<FeatureCosts>? = null

    override fun fromJson(reader: JsonReader): FeatureCosts {
        // Starts at 0 rather than null because these values go into primitive int slots of the
        // reflective constructor, which cannot take null; for a missing key the 0 is ignored in
        // favour of the default.
        var transcribePerMin: Int? = 0

        var summary: Int? = 0

        var coach: Int? = 0

        var insights: Int? = 0

        var followup: Int? = 0

        // All bits start set, and each key read clears its own bit (transcribe_per_min is bit 0
        // through followup at bit 4), so a bit still set means that parameter takes its default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null is rejected rather than falling back to a default; a
                    // repeated key simply overwrites the earlier value.
                    transcribePerMin = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("transcribePerMin",
                            "transcribe_per_min", reader)
                    mask0 = mask0 and 1.inv()
                }
                1 -> {
                    summary = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("summary",
                            "summary", reader)
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    coach = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("coach",
                            "coach", reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    insights = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("insights",
                            "insights", reader)
                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    followup = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("followup",
                            "followup", reader)
                    mask0 = mask0 and 0x10.inv()
                }
            }
        }
        reader.endObject()
        // All five properties were present: use the primary constructor directly.
        return if (mask0 == 0xffffffe0.toInt()) {
            FeatureCosts(
                transcribePerMin = transcribePerMin as Int,
                summary = summary as Int,
                coach = coach as Int,
                insights = insights as Int,
                followup = followup as Int
            )
        } else {
            // Example: if summary and coach are absent, bits 1 and 2 stay set and mask0 is
            // 0xffffffe6, so only those two take defaults. The looked-up signature is five ints,
            // the mask int and the marker type.
            val constructorRef = constructorRef ?:
                FeatureCosts::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The trailing null fills the marker parameter.
            constructorRef.newInstance(
                transcribePerMin,
                summary,
                coach,
                insights,
                followup,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: FeatureCosts?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the options table, and all five are always
        // written.
        writer.beginObject()
        writer.name("transcribe_per_min")
        intAdapter.toJson(writer, value_.transcribePerMin)
        writer.name("summary")
        intAdapter.toJson(writer, value_.summary)
        writer.name("coach")
        intAdapter.toJson(writer, value_.coach)
        writer.name("insights")
        intAdapter.toJson(writer, value_.insights)
        writer.name("followup")
        intAdapter.toJson(writer, value_.followup)
        writer.endObject()
    }

    /**
     * 34 is the exact result length: 21 characters for the prefix, 12 for the class name and 1 for
     * the closing parenthesis.
     */
    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("FeatureCosts").append(')')
    }
}
