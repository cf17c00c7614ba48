/*
 * Converts CallResultResponse to and from JSON with Moshi, mapping snake_case keys to its
 * properties. fromJson accepts keys in any order and records which of the seven arrived in a bit
 * mask. When all seven arrived it calls the plain constructor; otherwise it finds the defaults
 * constructor by reflection and caches it after first use. toJson writes the seven keys in a fixed
 * order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "UNCHECKED_CAST", "NAMED_ARGUMENTS_NOT_ALLOWED", "REDUNDANT_NULLABLE", "REDUNDANT_UNIT_EXPRESSION")
public class CallResultResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CallResultResponse>() {
  /**
   * The index of each name is what selectName returns, so this order must match the when branches
   * in fromJson: call_id is 0 and insights is 6.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("call_id", "status", "error",
      "duration_s", "transcript", "transcription_provider", "insights")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
      emptySet(), "callId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "status")

  /**
   * The error and transcription_provider fields share this adapter; unlike stringAdapter it passes
   * a JSON null through as a Kotlin null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "error")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
      emptySet(), "durationS")

  private val nullableCallInsightsAdapter: JsonAdapter<CallInsights?> =
      moshi.adapter<CallInsights?>(CallInsights::class.java, emptySet(), "insights")

  /**
   * Cached defaults constructor, volatile so other threads see it once set; if two threads race,
   * each looks it up and the last write wins.
   */
  @Volatile
  private var constructorRef: Constructor<CallResultResponse>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("CallResultResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): CallResultResponse {
    // Primitive fields start at zero, not null, so the reflective call can unbox them when the key
    // is absent; the mask then tells the constructor to ignore the placeholder.
    var callId: Long? = 0L
    var durationS: Int? = 0
    reader.beginObject()
    // All 32 bits start set; each key read clears its bit, so a bit still set among bits 0 to 6
    // marks a field missing from the JSON.
    var mask: Int = -1
    var status: String? = null
    var error: String? = null
    var transcript: String? = null
    var transcriptionProvider: String? = null
    var insights: CallInsights? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for a non-null field throws a JsonDataException naming both the property and
        // the key; it does not fall back to a default.
        0 -> {
          // callId
          callId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callId", "call_id",
              reader)
          mask = mask and (1 shl 0).inv()
        }
        1 -> {
          // status
          status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
              reader)
          mask = mask and (1 shl 1).inv()
        }
        2 -> {
          // error
          error = nullableStringAdapter.fromJson(reader)
          // An explicit null still clears the bit, so the null is kept instead of any default.
          mask = mask and (1 shl 2).inv()
        }
        3 -> {
          // durationS
          durationS = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("durationS",
              "duration_s", reader)
          mask = mask and (1 shl 3).inv()
        }
        4 -> {
          // transcript
          transcript = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("transcript",
              "transcript", reader)
          mask = mask and (1 shl 4).inv()
        }
        5 -> {
          // transcriptionProvider
          transcriptionProvider = nullableStringAdapter.fromJson(reader)
          mask = mask and (1 shl 5).inv()
        }
        6 -> {
          // insights
          insights = nullableCallInsightsAdapter.fromJson(reader)
          mask = mask and (1 shl 6).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 has every bit set except bits 0 to 6, meaning all seven keys were present. For
    // example, JSON with only call_id and status gives mask 0xfffffffc, so this test fails and the
    // reflective path fills the other five from their defaults.
    if (mask == 0xffffff80.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return CallResultResponse(
          callId = callId!!,
          status = status!!,
          error = error,
          durationS = durationS!!,
          transcript = transcript!!,
          transcriptionProvider = transcriptionProvider,
          insights = insights
      )
    }
    // Reflectively invoke the synthetic defaults constructor
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<CallResultResponse> = this.constructorRef ?:
        CallResultResponse::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
        String::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java,
        String::class.java, CallInsights::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
    // Arguments follow the declared parameter order, then the mask and a null marker slot; each
    // bit still set in the mask selects that parameter's default.
    return localConstructor.newInstance(
        callId,
        status,
        error,
        durationS,
        transcript,
        transcriptionProvider,
        insights,
        mask,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: CallResultResponse?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Nullable keys are written too, in the same order as options.
    writer.beginObject()
    writer.name("call_id")
    longAdapter.toJson(writer, value_.callId)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("duration_s")
    intAdapter.toJson(writer, value_.durationS)
    writer.name("transcript")
    stringAdapter.toJson(writer, value_.transcript)
    writer.name("transcription_provider")
    nullableStringAdapter.toJson(writer, value_.transcriptionProvider)
    writer.name("insights")
    nullableCallInsightsAdapter.toJson(writer, value_.insights)
    writer.endObject()
  }
}
