/*
 * Converts Objection to and from a JSON object with the keys raised and counter_suggestion.
 * fromJson accepts the keys in any order, skips unknown ones and throws on an explicit null. A bit
 * mask tracks which keys appeared, so missing ones fall back to the empty-string defaults through
 * Kotlin's synthetic defaults constructor, which is looked up once and cached. toJson writes both
 * keys every time.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ObjectionJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Objection>() {
  private val options: JsonReader.Options = JsonReader.Options.of("raised", "counter_suggestion")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "raised")

  @Volatile
  private var constructorRef: Constructor<Objection>? = null

  /**
   * The capacity of 31 is the 21 characters of the prefix, 9 for Objection and 1 for the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("Objection").append(')')
    }

  override fun fromJson(reader: JsonReader): Objection {
    var raised: String? = null
    var counterSuggestion: String? = null
    // Bit 0 stands for raised and bit 1 for counter_suggestion; a bit still set after the loop
    // means that value was absent.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          raised = stringAdapter.fromJson(reader)
          if (raised == null) {
            throw Util.unexpectedNull("raised", "raised", reader)
          }
          mask0 = mask0 and 0xfffffffeL.toInt()
        }
        1 -> {
          counterSuggestion = stringAdapter.fromJson(reader)
          if (counterSuggestion == null) {
            throw Util.unexpectedNull("counterSuggestion", "counter_suggestion", reader)
          }
          mask0 = mask0 and 0xfffffffdL.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both bits cleared gives 0xfffffffc. With only raised present the mask stays 0xfffffffe, so
    // the reflective path below defaults counterSuggestion to an empty string.
    if (mask0 == 0xfffffffcL.toInt()) {
      return Objection(
        raised = raised!!,
        counterSuggestion = counterSuggestion!!,
      )
    }
    val localConstructor = this.constructorRef ?:
        Objection::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { this.constructorRef = it }
    return localConstructor.newInstance(
      raised,
      counterSuggestion,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: Objection?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("raised")
    stringAdapter.toJson(writer, value_.raised)
    writer.name("counter_suggestion")
    stringAdapter.toJson(writer, value_.counterSuggestion)
    writer.endObject()
  }
}
