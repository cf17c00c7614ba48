/*
 * Converts VerifySubscriptionRequest to and from a JSON object with the keys product_id and
 * purchase_token. fromJson collects both strings in one pass and then builds the object. It throws
 * if either key is absent or holds null. toJson writes both keys in order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi generated adapter for [VerifySubscriptionRequest].
 * Maps JSON snake_case fields (product_id, purchase_token) to Kotlin camelCase properties.
 */
@Suppress("UNCHECKED_CAST", "UseExpressionBody", "unused")
class VerifySubscriptionRequestJsonAdapter(moshi: Moshi) : JsonAdapter<VerifySubscriptionRequest>() {
  /**
   * Indices 0 and 1 here are the branch numbers in fromJson, so the order matters.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("product_id", "purchase_token")

  /**
   * One String adapter serves both properties.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(
      String::class.java, emptySet(), "productId")

  override fun toString(): String =
      "GeneratedJsonAdapter(VerifySubscriptionRequest)"

  override fun fromJson(reader: JsonReader): VerifySubscriptionRequest {
    reader.beginObject()
    var productId: String? = null
    var purchaseToken: String? = null
    while (reader.hasNext()) {
      // An unknown key gives -1 and is skipped with its value. A repeated key overwrites the
      // earlier value.
      when (reader.selectName(options)) {
        0 -> productId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("productId", "product_id", reader)
        1 -> purchaseToken = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("purchaseToken", "purchase_token", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Neither property has a default, so a missing key fails with a missingProperty error instead
    // of building the object.
    return VerifySubscriptionRequest(
        productId = productId ?: throw Util.missingProperty("productId", "product_id", reader),
        purchaseToken = purchaseToken ?: throw Util.missingProperty("purchaseToken", "purchase_token", reader)
    )
  }

  /**
   * A null value throws rather than writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value: VerifySubscriptionRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("product_id")
    stringAdapter.toJson(writer, value.productId)
    writer.name("purchase_token")
    stringAdapter.toJson(writer, value.purchaseToken)
    writer.endObject()
  }
}
