/*
 * Converts PlayVerifyRequest to and from a JSON object with snake_case keys. fromJson reads keys
 * in any order and requires product_id, purchase_token and package_name to be present and
 * non-null, while order_id may be absent or null. A bit mask records whether order_id was read and
 * chooses between the direct constructor and a reflectively found one that applies the declared
 * default. toJson writes all four keys in a fixed order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PlayVerifyRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PlayVerifyRequest>() {
  /**
   * selectName returns the index of a key in this list, so the when branches in fromJson must keep
   * the same order; unknown keys give -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("product_id", "purchase_token",
      "order_id", "package_name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "productId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "orderId")

  /**
   * Holds the defaults constructor after its first reflective lookup, so later reads that omit
   * order_id skip getDeclaredConstructor; Volatile makes the stored value visible to other
   * threads.
   */
  @Volatile
  private var constructorRef: Constructor<PlayVerifyRequest>? = null

  /**
   * 39 is the exact length of the resulting text: 21 + 17 + 1 characters.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("PlayVerifyRequest").append(')') }

  override fun fromJson(reader: JsonReader): PlayVerifyRequest {
    var productId: String? = null
    var purchaseToken: String? = null
    var orderId: String? = null
    var packageName: String? = null
    // A set bit means the constructor should use that parameter's default; only bit 2, for
    // orderId, is ever cleared here.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null fails here with unexpectedNull; a key that never appears is
          // caught after the loop by missingProperty instead.
          productId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productId",
              "product_id", reader)
        }
        1 -> {
          purchaseToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("purchaseToken",
              "purchase_token", reader)
        }
        2 -> {
          // This branch is "key present but maybe null" — nullable value is expected.
          orderId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          packageName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("packageName",
              "package_name", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // True exactly when order_id was read, since -1 and 0xfffffffb gives 0xfffffffb, so every
    // argument is known and the direct constructor applies.
    if (mask0 == 0xfffffffb.toInt()) {
      return PlayVerifyRequest(
        productId = productId ?: throw Util.missingProperty("productId", "product_id", reader),
        purchaseToken = purchaseToken ?: throw Util.missingProperty("purchaseToken",
            "purchase_token", reader),
        orderId = orderId,
        packageName = packageName ?: throw Util.missingProperty("packageName", "package_name",
            reader)
      )
    } else {
      // Parameters are the four strings, the mask and a marker passed as null; a still-set bit 2
      // makes the constructor use orderId's declared default.
      val localConstructor = this.constructorRef ?:
          PlayVerifyRequest::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          productId ?: throw Util.missingProperty("productId", "product_id", reader),
          purchaseToken ?: throw Util.missingProperty("purchaseToken", "purchase_token", reader),
          orderId,
          packageName ?: throw Util.missingProperty("packageName", "package_name", reader),
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PlayVerifyRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("product_id")
    stringAdapter.toJson(writer, value_.productId)
    writer.name("purchase_token")
    stringAdapter.toJson(writer, value_.purchaseToken)
    writer.name("order_id")
    // A null orderId goes to the nullable adapter, so its key is written as null or dropped
    // depending on the writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value_.orderId)
    writer.name("package_name")
    stringAdapter.toJson(writer, value_.packageName)
    writer.endObject()
  }
}
