/*
 * Reads and writes CallUploadResponse as a JSON object with the keys call_id, status, size_bytes
 * and detail, using Moshi adapters for Long, String and nullable String that are created once with
 * the adapter. fromJson records in a bit mask which keys appeared. It then builds the value either
 * through the normal constructor or through Kotlin's synthetic defaults constructor, whose
 * reflective lookup is cached. toJson writes all four keys in a fixed order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CallUploadResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CallUploadResponse>() {
  /**
   * selectName returns a name's position in this list, so this order must match the when branches
   * in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("call_id", "status",
      "size_bytes", "detail")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "callId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "detail")

  /**
   * Filled on first use; if two threads race here, each may do the lookup, and both find the same
   * constructor.
   */
  @Volatile
  private var constructorRef: Constructor<CallUploadResponse>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("CallUploadResponse").append(')') }

  override fun fromJson(reader: JsonReader): CallUploadResponse {
    var callId: Long? = 0L
    var status: String? = null
    var sizeBytes: Long? = 0L
    var detail: String? = null
    // Bit i stays set until the key at option i is read, so a set bit marks a missing key; a
    // repeated key overwrites the earlier value.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for call_id, status or size_bytes throws via Util.unexpectedNull, but a
          // null detail is accepted and still clears bit 3.
          callId = longAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("callId", "call_id", reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          status = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("status", "status", reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          sizeBytes = longAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("sizeBytes", "size_bytes", reader)
          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          detail = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000008.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: with only call_id and status present, mask0 is 0xfffffffc, not 0xfffffff0, so the
    // reflective path runs and the constructor uses its defaults for the still-set bits, ignoring
    // the placeholder 0L and null passed for them.
    if (mask0 == 0xfffffff0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      @Suppress("UNCHECKED_CAST")
      return CallUploadResponse(
        callId = callId!!,
        status = status!!,
        sizeBytes = sizeBytes!!,
        detail = detail
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<CallUploadResponse> = this.constructorRef ?:
          CallUploadResponse::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
          String::class.java, Long::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          callId,
          status,
          sizeBytes,
          detail,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: CallUploadResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("call_id")
    longAdapter.toJson(writer, value_.callId)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("size_bytes")
    longAdapter.toJson(writer, value_.sizeBytes)
    // Whether a null detail appears in the output depends on the writer's serializeNulls setting.
    writer.name("detail")
    nullableStringAdapter.toJson(writer, value_.detail)
    writer.endObject()
  }
}
