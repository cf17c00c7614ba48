/*
 * Converts between JSON objects and VerifySubscriptionResponse with Moshi, mapping the snake_case
 * keys to its seven properties. fromJson reads the keys in any order and records in a bit mask
 * which ones appeared. When all seven are present, it calls the ordinary constructor. Otherwise it
 * calls Kotlin's default-arguments constructor, found by reflection and cached in constructorRef,
 * so absent properties take their declared defaults. toJson writes all seven keys back in a fixed
 * order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class VerifySubscriptionResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<VerifySubscriptionResponse>() {
  /**
   * Key order must match the when branches in fromJson: selectName returns the position of the
   * matched key (3 is sub_balance) or -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "idempotent", "sub_active",
      "sub_balance", "sub_end_time", "product_id", "detail")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "subBalance")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "subEndTime")

  @Volatile
  private var constructorRef: Constructor<VerifySubscriptionResponse>? = null

  /**
   * Capacity 48 is the exact length: 21 prefix characters, 26 for the class name and 1 for the
   * closing parenthesis.
   */
  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("VerifySubscriptionResponse").append(')') }

  override fun fromJson(reader: JsonReader): VerifySubscriptionResponse {
    var ok: Boolean = false
    var idempotent: Boolean = false
    var subActive: Boolean = false
    var subBalance: Int = 0
    var subEndTime: String? = null
    var productId: String? = null
    var detail: String? = null
    // All bits start set, and each key read clears its own bit (ok 0x1 through detail 0x40), so a
    // bit still set means that key was absent. A repeated key overwrites the earlier value and
    // clears the same bit again.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for a Boolean or Int property throws an error naming both the property and
          // the key; it is not replaced by a default.
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          idempotent = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("idempotent", "idempotent", reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          subActive = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("subActive", "sub_active", reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          subBalance = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("subBalance", "sub_balance", reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          // The string properties accept JSON null, and an explicit null still clears the bit, so
          // null is kept instead of the default.
          subEndTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          productId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          detail = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x40.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask equals this value only when the low seven bits are all cleared. Example: a body
    // with just ok and sub_active leaves mask0 at 0xFFFFFFFA, so the else branch fills the other
    // five from defaults.
    if (mask0 == 0xFFFFFF80.toInt()) {
      return VerifySubscriptionResponse(
        ok = ok,
        idempotent = idempotent,
        subActive = subActive,
        subBalance = subBalance,
        subEndTime = subEndTime,
        productId = productId,
        detail = detail
      )
    } else {
      // The parameters are the seven properties, then an Int mask and a marker; the set bits of
      // mask0 tell the constructor which arguments to replace with defaults.
      val localConstructor: Constructor<VerifySubscriptionResponse> = this.constructorRef ?:
          VerifySubscriptionResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      return localConstructor.newInstance(
        ok,
        idempotent,
        subActive,
        subBalance,
        subEndTime,
        productId,
        detail,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: VerifySubscriptionResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("idempotent")
    booleanAdapter.toJson(writer, value_.idempotent)
    writer.name("sub_active")
    booleanAdapter.toJson(writer, value_.subActive)
    writer.name("sub_balance")
    intAdapter.toJson(writer, value_.subBalance)
    writer.name("sub_end_time")
    nullableStringAdapter.toJson(writer, value_.subEndTime)
    writer.name("product_id")
    nullableStringAdapter.toJson(writer, value_.productId)
    writer.name("detail")
    nullableStringAdapter.toJson(writer, value_.detail)
    writer.endObject()
  }
}
