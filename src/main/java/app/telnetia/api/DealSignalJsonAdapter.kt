/*
 * Converts between JSON objects and DealSignal values through Moshi, handling three string fields:
 * signal, type and confidence. fromJson matches each name against the options table and clears a
 * bit in a mask for each field it reads. It then uses the mask to choose between the plain
 * constructor and a cached reflective one. toJson writes the same three names in a fixed order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DealSignalJsonAdapter(moshi: Moshi) : JsonAdapter<DealSignal>() {
  /**
   * The order of these names sets the branch indexes in fromJson: 0 is signal, 1 is type and 2 is
   * confidence.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("signal", "type", "confidence")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "signal")

  /**
   * Cached after the first lookup; concurrent first calls may each do the lookup, and a later
   * write just replaces an equal value.
   */
  @Volatile
  private var constructorRef: Constructor<DealSignal>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("DealSignal").append(')') }

  override fun fromJson(reader: JsonReader): DealSignal {
    var signal: String? = null
    var type: String? = null
    var confidence: String? = null
    // Starts with every bit set, and each field read clears its own bit, so a bit still set
    // afterwards means that field never appeared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A key whose value is JSON null throws here, while a repeated key overwrites the
          // earlier value and clears the same bit again.
          signal = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("signal", "signal",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
              reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          confidence = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("confidence",
              "confidence", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Matches only when bits 0 to 2 are all cleared: reading signal and confidence but not type
    // leaves 0xfffffffa, which takes the reflective path.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set
      return DealSignal(
          signal = signal!!,
          type = type!!,
          confidence = confidence!!
      )
    }
    val localConstructor: Constructor<DealSignal> = constructorRef ?:
        DealSignal::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { constructorRef = it }
    // The trailing mask tells the default-argument constructor which arguments were absent; the
    // marker slot receives null.
    return localConstructor.newInstance(
        signal,
        type,
        confidence,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: DealSignal?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("signal")
    stringAdapter.toJson(writer, value_.signal)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("confidence")
    stringAdapter.toJson(writer, value_.confidence)
    writer.endObject()
  }
}
