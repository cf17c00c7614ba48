/*
 * Converts NextBestAction to and from a JSON object with the string keys action, priority and why.
 * fromJson reads the keys in any order, skips unknown ones and throws on an explicit null, while a
 * bit mask records which keys were seen. It then builds the object either directly or through a
 * cached reflective constructor that fills absent fields from their defaults. toJson writes all
 * three keys in a fixed order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NextBestActionJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<NextBestAction>() {
  /**
   * The index of each name here is what selectName returns, so this order must match the when
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("action", "priority", "why")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "action")

  @Volatile
  private var constructorRef: Constructor<NextBestAction>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("NextBestAction").append(')')
    }

  override fun fromJson(reader: JsonReader): NextBestAction {
    var action: String? = null
    var priority: String? = null
    var why: String? = null
    // Starts with every bit set, and reading action, priority and why clears bits 0, 1 and 2; a
    // repeated key just overwrites the earlier value.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          action = stringAdapter.fromJson(reader)
          if (action == null) {
            throw Util.unexpectedNull("action", "action", reader)
          }
          mask0 = mask0 and 0xfffffffeL.toInt()
        }
        1 -> {
          priority = stringAdapter.fromJson(reader)
          if (priority == null) {
            throw Util.unexpectedNull("priority", "priority", reader)
          }
          mask0 = mask0 and 0xfffffffdL.toInt()
        }
        2 -> {
          why = stringAdapter.fromJson(reader)
          if (why == null) {
            throw Util.unexpectedNull("why", "why", reader)
          }
          mask0 = mask0 and 0xfffffffbL.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing all three bits leaves 0xfffffff8, meaning every field was present, so the plain
    // constructor is enough.
    if (mask0 == 0xfffffff8L.toInt()) {
      return NextBestAction(
        action = action!!,
        priority = priority!!,
        why = why!!,
      )
    }
    // Reached when some key was absent. For example, with only action present the mask is
    // 0xfffffffe, and its set bits 1 and 2 make the defaults constructor supply priority and why.
    // The lookup is cached in the volatile field.
    val localConstructor = this.constructorRef ?:
        NextBestAction::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { this.constructorRef = it }
    return localConstructor.newInstance(
      action,
      priority,
      why,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: NextBestAction?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("action")
    stringAdapter.toJson(writer, value_.action)
    writer.name("priority")
    stringAdapter.toJson(writer, value_.priority)
    writer.name("why")
    stringAdapter.toJson(writer, value_.why)
    writer.endObject()
  }
}
