/*
 * Converts LanguageMeta to and from JSON objects, using value adapters taken from the given Moshi
 * instance. fromJson accepts keys in any order and records in a bitmask which of the six
 * properties appeared. It then calls either the plain constructor or the Kotlin defaults
 * constructor, so absent properties keep their declared defaults. The cached reflective
 * constructor is the only mutable state kept between calls.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LanguageMetaJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LanguageMeta>() {
  /**
   * The positions of these names are the indices selectName returns, so their order must match the
   * numbered branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("source_detected",
      "source_requested", "output", "was_translated", "translation_failed", "display")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "sourceDetected")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "output")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "wasTranslated")

  private val nullableLanguageDisplayAdapter: JsonAdapter<LanguageDisplay?> =
      moshi.adapter(LanguageDisplay::class.java, emptySet(), "display")

  /**
   * Set by the first decode that needs defaults and reused after that; volatile so a stored
   * reference is visible to other threads.
   */
  @Volatile
  private var constructorRef: Constructor<LanguageMeta>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("LanguageMeta").append(')') }

  override fun fromJson(reader: JsonReader): LanguageMeta {
    var sourceDetected: String? = null
    var sourceRequested: String? = null
    var output: String? = null
    // These start as false rather than null. When a key is absent, this placeholder is still
    // passed, but the defaults constructor ignores it because the matching mask bit stays set.
    var wasTranslated: Boolean? = false
    var translationFailed: Boolean? = false
    var display: LanguageDisplay? = null

    reader.beginObject()
    // All bits start set. Each branch below clears one of the low six bits, from bit 0 for
    // sourceDetected to bit 5 for display. A repeated key clears the same bit again, and its later
    // value wins.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          sourceDetected = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          sourceRequested = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          output = stringAdapter.fromJson(reader)
          // An explicit JSON null is rejected here and for both flags, whereas a missing key falls
          // back to the default.
          if (output == null) {
            throw Util.unexpectedNull("output", "output", reader)
          }
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          wasTranslated = booleanAdapter.fromJson(reader)
          if (wasTranslated == null) {
            throw Util.unexpectedNull("wasTranslated", "was_translated", reader)
          }
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          translationFailed = booleanAdapter.fromJson(reader)
          if (translationFailed == null) {
            throw Util.unexpectedNull("translationFailed", "translation_failed", reader)
          }
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          display = nullableLanguageDisplayAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
      }
    }
    reader.endObject()
    // This value means the low six bits are all clear, so every key was present. With only
    // "output" in the JSON, the mask is 0xfffffffb and the else branch runs.
    if (mask0 == 0xffffffc0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return LanguageMeta(
        sourceDetected = sourceDetected,
        sourceRequested = sourceRequested,
        output = output!!,
        wasTranslated = wasTranslated!!,
        translationFailed = translationFailed!!,
        display = display
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<LanguageMeta> = this.constructorRef ?:
          LanguageMeta::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          LanguageDisplay::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Kotlin's defaults constructor substitutes the declared default for each parameter whose
      // mask bit is still set. With mask 0xfffffffb, both source fields and display become null
      // and both flags false, while the parsed output is kept.
      return localConstructor.newInstance(
        sourceDetected,
        sourceRequested,
        output,
        wasTranslated,
        translationFailed,
        display,
        mask0,
        null
      )
    }
  }

  /**
   * The value must not be null. All six names are written in a fixed order, even when a property
   * holds its default.
   */
  override fun toJson(writer: JsonWriter, value_: LanguageMeta?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("source_detected")
    nullableStringAdapter.toJson(writer, value_.sourceDetected)
    writer.name("source_requested")
    nullableStringAdapter.toJson(writer, value_.sourceRequested)
    writer.name("output")
    stringAdapter.toJson(writer, value_.output)
    writer.name("was_translated")
    booleanAdapter.toJson(writer, value_.wasTranslated)
    writer.name("translation_failed")
    booleanAdapter.toJson(writer, value_.translationFailed)
    writer.name("display")
    nullableLanguageDisplayAdapter.toJson(writer, value_.display)
    writer.endObject()
  }
}
