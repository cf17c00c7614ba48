/*
 * Converts AnalyticsTimeseriesDay to and from JSON, mapping the low_confidence key to
 * lowConfidence. fromJson accepts keys in any order, skips unknown ones and records in a bit mask
 * which counts appeared. If all seven appeared it calls the constructor directly; otherwise it
 * passes the mask to the defaults constructor, which is found by reflection once and cached in
 * constructorRef. toJson writes all eight keys.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class AnalyticsTimeseriesDayJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AnalyticsTimeseriesDay>() {
  /**
   * selectName returns an index into this list, which fixes the case numbers in fromJson, or -1
   * for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("date", "completed",
      "low_confidence", "failed", "processing", "queued", "confirmed", "total")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "date")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "completed")

  @Volatile
  private var constructorRef: Constructor<AnalyticsTimeseriesDay>? = null

  /**
   * 44 is the exact length: 21 prefix characters, 22 for the class name and one closing
   * parenthesis.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("AnalyticsTimeseriesDay").append(')') }

  @OptIn(ExperimentalStdlibApi::class)
  override fun fromJson(reader: JsonReader): AnalyticsTimeseriesDay {
    // date starts null so that a missing key can be caught after the loop; an absent count's 0 is
    // replaced by its default.
    var date: String? = null
    var completed: Int? = 0
    var lowConfidence: Int? = 0
    var failed: Int? = 0
    var processing: Int? = 0
    var queued: Int? = 0
    var confirmed: Int? = 0
    var total: Int? = 0
    // Bits 1 to 7 are cleared as completed through total are read; bit 0, which belongs to date,
    // is never cleared.
    var mask: Int = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null throws instead of falling back to a default.
          date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date",
              reader)
        }
        1 -> {
          completed = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("completed",
              "completed", reader)
          mask = mask and (0xfffffffd).toInt()
        }
        2 -> {
          lowConfidence = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lowConfidence",
              "low_confidence", reader)
          mask = mask and (0xfffffffb).toInt()
        }
        3 -> {
          failed = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("failed", "failed",
              reader)
          mask = mask and (0xfffffff7).toInt()
        }
        4 -> {
          processing = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("processing",
              "processing", reader)
          mask = mask and (0xffffffef).toInt()
        }
        5 -> {
          queued = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("queued", "queued",
              reader)
          mask = mask and (0xffffffdf).toInt()
        }
        6 -> {
          confirmed = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("confirmed",
              "confirmed", reader)
          mask = mask and (0xffffffbf).toInt()
        }
        7 -> {
          total = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("total", "total", reader)
          mask = mask and (0xffffff7f).toInt()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // With all seven counts read, the mask is 0xffffff01. A body with only date and completed
    // leaves 0xfffffffd, so it takes the reflective path and the other six counts become 0.
    if (mask == (0xffffff01).toInt()) {
      // All parameters with defaults are present, arguments can be used directly.
      return AnalyticsTimeseriesDay(
        date = date ?: throw Util.missingProperty("date", "date", reader),
        completed = completed!!,
        lowConfidence = lowConfidence!!,
        failed = failed!!,
        processing = processing!!,
        queued = queued!!,
        confirmed = confirmed!!,
        total = total!!
      )
    }

    // Some parameters with defaults are absent, go through the synthetic constructor.
    val localConstructor = this.constructorRef ?:
        AnalyticsTimeseriesDay::class.java.getDeclaredConstructor(String::class.java,
        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // The lookup matches the String, the seven count ints, the mask int and the marker.
        this.constructorRef = it
        }
    // date is checked here because it has no default; each mask bit that is still set makes the
    // constructor use that parameter's default.
    return localConstructor.newInstance(
        date ?: throw Util.missingProperty("date", "date", reader),
        completed,
        lowConfidence,
        failed,
        processing,
        queued,
        confirmed,
        total,
        mask,
        /* DefaultConstructorMarker */ null
    )
  }

  override fun toJson(writer: JsonWriter, value_: AnalyticsTimeseriesDay?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Because every key is written, reading this output back always takes the direct-constructor
    // path.
    writer.beginObject()
    writer.name("date")
    stringAdapter.toJson(writer, value_.date)
    writer.name("completed")
    intAdapter.toJson(writer, value_.completed)
    writer.name("low_confidence")
    intAdapter.toJson(writer, value_.lowConfidence)
    writer.name("failed")
    intAdapter.toJson(writer, value_.failed)
    writer.name("processing")
    intAdapter.toJson(writer, value_.processing)
    writer.name("queued")
    intAdapter.toJson(writer, value_.queued)
    writer.name("confirmed")
    intAdapter.toJson(writer, value_.confirmed)
    writer.name("total")
    intAdapter.toJson(writer, value_.total)
    writer.endObject()
  }
}
