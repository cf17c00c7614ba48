/*
 * Converts CustomerPsychology to and from a JSON object keyed urgency, price_sensitivity,
 * decision_style and summary, with one Int adapter and one String adapter shared between fields.
 * fromJson clears one mask bit per key it reads. If every key was present, it calls the
 * constructor directly. Otherwise it calls the synthetic defaults constructor, so each missing
 * field takes its declared default of 0 or "". That constructor is found by reflection once and
 * then cached.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CustomerPsychologyJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CustomerPsychology>() {
  /**
   * Indices returned by selectName follow this order and drive the when branches below, so names
   * must not be reordered.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("urgency", "price_sensitivity",
      "decision_style", "summary")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "urgency")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "decisionStyle")

  /**
   * Cached after the first partial object; concurrent first calls may repeat the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<CustomerPsychology>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("CustomerPsychology").append(')') }

  override fun fromJson(reader: JsonReader): CustomerPsychology {
    var urgency: Int? = 0
    var priceSensitivity: Int? = 0
    var decisionStyle: String? = null
    var summary: String? = null
    // Bits 0 to 3 track the four keys; a bit left set means that key was absent and its default
    // should apply.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // Defaults cover only absent keys: an explicit JSON null for any of the four fields,
          // strings included, throws instead of falling back.
          urgency = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("urgency", "urgency",
              reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          priceSensitivity = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("priceSensitivity", "price_sensitivity", reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          decisionStyle = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("decisionStyle", "decision_style", reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          summary = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("summary",
              "summary", reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"urgency":3} leaves mask0 at 0xfffffffe, so the reflective path runs, and the null
    // placeholders for decisionStyle and summary are replaced by "" because their bits are still
    // set.
    if (mask0 == 0xfffffff0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      return CustomerPsychology(
        urgency = urgency!!,
        priceSensitivity = priceSensitivity!!,
        decisionStyle = decisionStyle!!,
        summary = summary!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<CustomerPsychology> = this.constructorRef ?:
          CustomerPsychology::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          urgency,
          priceSensitivity,
          decisionStyle,
          summary,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: CustomerPsychology?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every field is non-null, so all four keys are always written.
    writer.beginObject()
    writer.name("urgency")
    intAdapter.toJson(writer, value_.urgency)
    writer.name("price_sensitivity")
    intAdapter.toJson(writer, value_.priceSensitivity)
    writer.name("decision_style")
    stringAdapter.toJson(writer, value_.decisionStyle)
    writer.name("summary")
    stringAdapter.toJson(writer, value_.summary)
    writer.endObject()
  }
}
