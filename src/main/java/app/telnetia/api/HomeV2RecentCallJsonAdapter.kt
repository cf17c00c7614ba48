/*
 * Decodes and encodes HomeV2RecentCall as a JSON object and tracks which defaulted fields the
 * input actually supplied. fromJson records each key it finds by clearing one bit in a mask. If
 * all three defaulted fields were seen, it calls the primary constructor. Otherwise it calls the
 * defaults constructor reflectively and passes the mask, so missing fields take their declared
 * defaults. The reflective constructor is looked up once and cached for later calls.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HomeV2RecentCallJsonAdapter(moshi: Moshi) : JsonAdapter<HomeV2RecentCall>() {

  /**
   * Volatile so that a constructor found on one thread is seen by others; a race only repeats the
   * lookup.
   */
  @Volatile
  private var constructorRef: Constructor<HomeV2RecentCall>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("id", "contact_name", "time_label",
      "duration")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "contactName")

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("HomeV2RecentCall").append(')') }

  override fun fromJson(reader: JsonReader): HomeV2RecentCall {
    var id: Long? = null
    var contactName: String? = null
    var timeLabel: String? = null
    var duration: String? = null
    // Each bit cleared marks a defaulted parameter that was present in the JSON.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> {
          contactName = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("contactName", "contact_name", reader)
          // Bit 1 stands for contactName, the second constructor parameter; id sits at bit 0, has
          // no default, and its bit is never cleared.
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          timeLabel = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("timeLabel", "time_label", reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          duration = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("duration", "duration", reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Starting from -1, clearing bits 1, 2 and 3 gives 0xfffffff1; any absent defaulted field
    // leaves its bit set and sends decoding to the other branch.
    if (mask0 == 0xfffffff1.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly.
      return HomeV2RecentCall(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          contactName = contactName as String,
          timeLabel = timeLabel as String,
          duration = duration as String
      )
    } else {
      // Invoke the synthetic defaults constructor reflectively.
      val localConstructor: Constructor<HomeV2RecentCall> = this.constructorRef
          ?: HomeV2RecentCall::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
              String::class.java, String::class.java, String::class.java,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { this.constructorRef = it }
      // The trailing mask and null marker select the defaults constructor; for example, with only
      // contact_name missing the mask is 0xfffffff3, so contactName becomes "Unknown".
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          contactName,
          timeLabel,
          duration,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: HomeV2RecentCall?) {
    // Every field is written, including defaulted ones, so a decoded entry re-encodes with all
    // four keys.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("contact_name")
    stringAdapter.toJson(writer, value_.contactName)
    writer.name("time_label")
    stringAdapter.toJson(writer, value_.timeLabel)
    writer.name("duration")
    stringAdapter.toJson(writer, value_.duration)
    writer.endObject()
  }
}
