/*
 * Reads and writes PlayPacksResponse JSON, handing the packs array to the adapter Moshi supplies
 * for List<PlayPack>. fromJson skips unknown keys and throws if packs is null or missing. It
 * tracks in a mask whether test_mode arrived. If it did, the primary constructor runs; otherwise
 * the defaults constructor is looked up by reflection, cached, and supplies the default.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PlayPacksResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PlayPacksResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("packs", "test_mode")

  private val listOfPlayPackAdapter: JsonAdapter<List<PlayPack>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, PlayPack::class.java), emptySet(),
      "packs")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "testMode")

  @Volatile
  private var constructorRef: Constructor<PlayPacksResponse>? = null

  /**
   * Capacity 39 is the 21-character prefix, 17 characters of "PlayPacksResponse" and 1 closing
   * parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("PlayPacksResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): PlayPacksResponse {
    var packs: List<PlayPack>? = null
    var testMode: Boolean? = false
    // Bit 0 is packs and bit 1 is testMode; only testMode has a default, so bit 1 is the only bit
    // ever cleared.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          packs = listOfPlayPackAdapter.fromJson(reader) ?: throw Util.unexpectedNull("packs",
              "packs", reader)
        }
        1 -> {
          testMode = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("testMode",
              "test_mode", reader)
          mask = mask and (2.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -1 with bit 1 (value 2) cleared is -3, which means test_mode was read.
    if (mask == -3) {
      // All parameters with defaults are present.
      return PlayPacksResponse(
        packs = packs ?: throw Util.missingProperty("packs", "packs", reader),
        testMode = testMode!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST",  "RedundantSuppression")
      val localConstructor = constructorRef ?: PlayPacksResponse::class.java.getDeclaredConstructor(
          List::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              constructorRef = it
          }
      // If test_mode was absent, testMode is still false, and the set bit makes the constructor
      // use the declared default instead.
      return localConstructor.newInstance(
          packs ?: throw Util.missingProperty("packs", "packs", reader),
          testMode,
          mask,
          /* DefaultConstructorMarker */ null)
    }
  }

  /**
   * Writes both keys, so a defaulted testMode of false still appears in the output.
   */
  override fun toJson(writer: JsonWriter, `value`: PlayPacksResponse?) {
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("packs")
    listOfPlayPackAdapter.toJson(writer, `value`.packs)
    writer.name("test_mode")
    booleanAdapter.toJson(writer, `value`.testMode)
    writer.endObject()
  }
}
