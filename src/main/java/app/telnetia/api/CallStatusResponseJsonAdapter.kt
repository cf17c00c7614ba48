/*
 * Reads and writes CallStatusResponse as JSON through Moshi, translating keys such as created_at
 * and duration_s to the data class properties. fromJson clears one mask bit per recognised key and
 * skips unknown keys. It builds the object directly when all seven keys appeared, or else through
 * a cached reflective defaults constructor. toJson emits every property under its JSON name.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "UNCHECKED_CAST", "NAMED_ARGUMENTS_NOT_ALLOWED", "REDUNDANT_NULLABLE",
    "REDUNDANT_UNIT_EXPRESSION")
public class CallStatusResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CallStatusResponse>() {
  /**
   * Position in this list is the selectName result, so it must stay aligned with the when
   * branches: provider is 4 and completed_at is 6.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("call_id", "status", "error",
      "duration_s", "provider", "created_at", "completed_at")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
      emptySet(), "callId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "status")

  /**
   * Used for error, provider, created_at and completed_at, all of which accept a JSON null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "error")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
      emptySet(), "durationS")

  /**
   * Looked up on the first partial object and reused afterwards; volatile makes the stored
   * reference visible across threads.
   */
  @Volatile
  private var constructorRef: Constructor<CallStatusResponse>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("CallStatusResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): CallStatusResponse {
    // Zero placeholders let a missing call_id or duration_s be unboxed into the long and int slots
    // of the defaults constructor, which then substitutes the declared default of 0.
    var callId: Long? = 0L
    var durationS: Int? = 0
    reader.beginObject()
    // Starts with every bit set; a bit among 0 to 6 that is still set after the loop means that
    // key never arrived.
    var mask: Int = -1
    var status: String? = null
    var error: String? = null
    var provider: String? = null
    var createdAt: String? = null
    var completedAt: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // callId
          callId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callId", "call_id",
              reader)
          mask = mask and (1 shl 0).inv()
        }
        // A null status throws here even though the class default is an empty string; only an
        // absent key gets that default.
        1 -> {
          // status
          status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
              reader)
          mask = mask and (1 shl 1).inv()
        }
        2 -> {
          // error
          error = nullableStringAdapter.fromJson(reader)
          // An explicit null is stored and its bit cleared, same result as the default for these
          // nullable fields.
          mask = mask and (1 shl 2).inv()
        }
        3 -> {
          // durationS
          durationS = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("durationS",
              "duration_s", reader)
          mask = mask and (1 shl 3).inv()
        }
        4 -> {
          // provider
          provider = nullableStringAdapter.fromJson(reader)
          mask = mask and (1 shl 4).inv()
        }
        5 -> {
          // createdAt
          createdAt = nullableStringAdapter.fromJson(reader)
          mask = mask and (1 shl 5).inv()
        }
        6 -> {
          // completedAt
          completedAt = nullableStringAdapter.fromJson(reader)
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
    // Equal only when bits 0 to 6 are all cleared. Example: JSON with call_id and status alone
    // leaves mask 0xfffffffc, and the reflective path yields durationS 0 and provider, createdAt
    // and completedAt null.
    if (mask == 0xffffff80.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return CallStatusResponse(
          callId = callId!!,
          status = status!!,
          error = error,
          durationS = durationS!!,
          provider = provider,
          createdAt = createdAt,
          completedAt = completedAt
      )
    }
    // Reflectively invoke the synthetic defaults constructor
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<CallStatusResponse> = this.constructorRef ?:
        CallStatusResponse::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
        String::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java,
        String::class.java, String::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
    // The trailing mask picks defaults for absent keys, and the final null fills the marker
    // parameter.
    return localConstructor.newInstance(
        callId,
        status,
        error,
        durationS,
        provider,
        createdAt,
        completedAt,
        mask,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: CallStatusResponse?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes all seven names in options order, including nullable values.
    writer.beginObject()
    writer.name("call_id")
    longAdapter.toJson(writer, value_.callId)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value_.error)
    writer.name("duration_s")
    intAdapter.toJson(writer, value_.durationS)
    writer.name("provider")
    nullableStringAdapter.toJson(writer, value_.provider)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.createdAt)
    writer.name("completed_at")
    nullableStringAdapter.toJson(writer, value_.completedAt)
    writer.endObject()
  }
}
