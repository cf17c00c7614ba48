/*
 * Converts LanguageDisplay to and from a JSON object with the keys source and output, using one
 * nullable String adapter for both. Unlike the other adapters here, it stores a JSON null as null
 * instead of throwing. fromJson still tracks the keys it reads in a bitmask and uses the cached
 * default-argument constructor when either key is missing.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LanguageDisplayJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LanguageDisplay>() {
  private val options: JsonReader.Options = JsonReader.Options.of("source", "output")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "source")

  @Volatile
  private var constructorRef: Constructor<LanguageDisplay>? = null

  /**
   * 37 is 21 characters for the prefix, 15 for the type name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("LanguageDisplay").append(')') }

  override fun fromJson(reader: JsonReader): LanguageDisplay {
    var source: String? = null
    var output: String? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // There is no unexpectedNull check here, so an explicit JSON null is kept.
          source = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          output = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc means bits 0 and 1 were cleared; an explicit null and a missing key both end as
    // null only because the declared defaults are null.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters present
      return LanguageDisplay(
        source = source,
        output = output
      )
    } else {
      // Example: an object with only source leaves mask0 at 0xfffffffe, so bit 1 makes output take
      // its default.
      val localConstructor: Constructor<LanguageDisplay> = this.constructorRef ?:
          LanguageDisplay::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          source,
          output,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: LanguageDisplay?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("source")
    nullableStringAdapter.toJson(writer, value.source)
    writer.name("output")
    nullableStringAdapter.toJson(writer, value.output)
    writer.endObject()
  }
}
