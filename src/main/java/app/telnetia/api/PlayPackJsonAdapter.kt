/*
 * Converts PlayPack objects to and from JSON objects with snake_case keys, using Moshi adapters
 * for the string, int and boolean fields. fromJson accepts keys in any order by matching them
 * against a fixed options table. It records in a bit mask which defaulted fields arrived, and it
 * throws if a required field is missing or null. When every defaulted field was present it calls
 * the primary constructor. Otherwise it calls Kotlin's synthetic defaults constructor, which it
 * looks up by reflection and then caches. toJson always writes all seven keys in a fixed order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PlayPackJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PlayPack>() {
  /**
   * The order of keys here fixes the index that selectName returns, and the when branches in
   * fromJson depend on those indexes; reordering the keys without renumbering the branches would
   * put values into the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("product_id", "name", "credits",
      "base_credits", "bonus_credits", "description", "featured")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "productId")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "credits")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "featured")

  /**
   * Stored after the first reflective lookup and volatile so other threads see it; two threads
   * that read it before it is set may each perform the lookup, and the last write stays.
   */
  @Volatile
  private var constructorRef: Constructor<PlayPack>? = null

  /**
   * Capacity 30 matches the result length: "GeneratedJsonAdapter(" is 21 characters, "PlayPack" is
   * 8 and the closing parenthesis is 1.
   */
  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("PlayPack").append(')')
    }

  override fun fromJson(reader: JsonReader): PlayPack {
    var productId: String? = null
    var name: String? = null
    var credits: Int? = null
    var baseCredits: Int? = 0
    var bonusCredits: Int? = 0
    var description: String? = null
    var featured: Boolean? = false
    // Each bit stands for a constructor parameter by position, from bit 0 for productId to bit 6
    // for featured; a set bit tells the defaults constructor to use the declared default, and
    // reading a defaulted field clears its bit.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          productId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productId",
              "product_id", reader)
        }
        1 -> {
          name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name", reader)
        }
        2 -> {
          credits = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("credits", "credits",
              reader)
        }
        3 -> {
          baseCredits = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("baseCredits",
              "base_credits", reader)
          mask = mask and (8.inv())
        }
        4 -> {
          bonusCredits = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("bonusCredits",
              "bonus_credits", reader)
          mask = mask and (16.inv())
        }
        5 -> {
          description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
              "description", reader)
          mask = mask and (32.inv())
        }
        6 -> {
          featured = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("featured",
              "featured", reader)
          mask = mask and (64.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Bits 3, 4, 5 and 6 weigh 8+16+32+64 = 120, so -1 with all four cleared is -121; only then
    // were all defaulted fields read, and the non-null assertions below cannot fail.
    if (mask == -121) {
      // All parameters with defaults are present.
      return PlayPack(
        productId = productId ?: throw Util.missingProperty("productId", "product_id", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        credits = credits ?: throw Util.missingProperty("credits", "credits", reader),
        baseCredits = baseCredits!!,
        bonusCredits = bonusCredits!!,
        description = description!!,
        featured = featured!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor.
      @Suppress("UNCHECKED_CAST",  "RedundantSuppression")
      val localConstructor = constructorRef ?: PlayPack::class.java.getDeclaredConstructor(
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
          Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              constructorRef = it
          }
      // Fields whose bit is still set are passed as their starting values (0, 0, null, false) and
      // replaced by the class defaults; the three required fields have no default, so their
      // absence is checked here.
      return localConstructor.newInstance(
          productId ?: throw Util.missingProperty("productId", "product_id", reader),
          name ?: throw Util.missingProperty("name", "name", reader),
          credits ?: throw Util.missingProperty("credits", "credits", reader),
          baseCredits,
          bonusCredits,
          description,
          featured,
          mask,
          /* DefaultConstructorMarker */ null)
    }
  }

  override fun toJson(writer: JsonWriter, `value`: PlayPack?) {
    // Null is rejected rather than written as JSON null; wrapping this adapter with nullSafe()
    // handles null before this method is reached.
    if (`value` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("product_id")
    stringAdapter.toJson(writer, `value`.productId)
    writer.name("name")
    stringAdapter.toJson(writer, `value`.name)
    writer.name("credits")
    intAdapter.toJson(writer, `value`.credits)
    writer.name("base_credits")
    intAdapter.toJson(writer, `value`.baseCredits)
    writer.name("bonus_credits")
    intAdapter.toJson(writer, `value`.bonusCredits)
    writer.name("description")
    stringAdapter.toJson(writer, `value`.description)
    writer.name("featured")
    booleanAdapter.toJson(writer, `value`.featured)
    writer.endObject()
  }
}
