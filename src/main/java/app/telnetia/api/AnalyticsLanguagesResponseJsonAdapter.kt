/*
 * Converts AnalyticsLanguagesResponse to and from a JSON object with Moshi. Reading walks the
 * object's names, decodes the three known keys, skips any others, and clears one mask bit per key
 * found. The mask then picks either the plain constructor or a cached reflective defaults
 * constructor that supplies absent fields. Writing emits all three keys in a fixed order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class AnalyticsLanguagesResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AnalyticsLanguagesResponse>() {
  /**
   * The order of these names fixes the indexes selectName returns, which the when branches in
   * fromJson depend on, so both must change together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("total_completed",
      "by_output_language", "translation_fallback_count")

  /**
   * One adapter serves both count fields.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "totalCompleted")

  private val mapOfStringIntAdapter: JsonAdapter<Map<String, Int>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Int::class.javaObjectType), emptySet(), "byOutputLanguage")

  @Volatile
  private var constructorRef: Constructor<AnalyticsLanguagesResponse>? = null

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("AnalyticsLanguagesResponse").append(')') }

  override fun fromJson(reader: JsonReader): AnalyticsLanguagesResponse {
    // These are placeholders, not results: byOutputLanguage stays null until read, and the zeros
    // are passed on only when their mask bit shows the key was present.
    var totalCompleted: Int? = 0
    var byOutputLanguage: Map<String, Int>? = null
    var translationFallbackCount: Int? = 0
    // All bits start set, and bit i is cleared when field i is read, so each bit still set marks a
    // parameter the defaults constructor must fill.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null throws here instead of falling back to the default, because the property
          // is non-nullable.
          totalCompleted = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalCompleted",
              "total_completed", reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          byOutputLanguage = mapOfStringIntAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("byOutputLanguage", "by_output_language", reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          translationFallbackCount = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("translationFallbackCount",
              "translation_fallback_count", reader)
          mask0 = mask0 and 0x4.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 is -1 with its low three bits cleared, so it matches only when all three keys
    // appeared. For example, a missing by_output_language leaves mask 0xfffffffa and takes the
    // reflective path.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return AnalyticsLanguagesResponse(
          totalCompleted = totalCompleted!!,
          byOutputLanguage = byOutputLanguage!!,
          translationFallbackCount = translationFallbackCount!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<AnalyticsLanguagesResponse> = this.constructorRef ?:
          AnalyticsLanguagesResponse::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Map::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Passes the mask and a null marker after the fields, matching the signature looked up
      // above, so each set bit swaps its placeholder for the declared default.
      return localConstructor.newInstance(totalCompleted, byOutputLanguage,
          translationFallbackCount, mask0, null)
    }
  }

  override fun toJson(writer: JsonWriter, `value`: AnalyticsLanguagesResponse?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("total_completed")
    intAdapter.toJson(writer, `value`.totalCompleted)
    writer.name("by_output_language")
    mapOfStringIntAdapter.toJson(writer, `value`.byOutputLanguage)
    writer.name("translation_fallback_count")
    intAdapter.toJson(writer, `value`.translationFallbackCount)
    writer.endObject()
  }
}
