/*
 * Converts ApplyReferralNext to and from JSON using snake_case keys. fromJson clears one mask bit
 * for each property it reads and uses the constructor directly when all three appeared. Otherwise
 * it hands the mask to the cached reflective defaults constructor. toJson writes all three keys.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ApplyReferralNextJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ApplyReferralNext>() {
  private val options: JsonReader.Options = JsonReader.Options.of("message", "min_purchase_inr",
      "referrer_bonus_on_purchase")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "message")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "minPurchaseInr")

  @Volatile
  private var constructorRef: Constructor<ApplyReferralNext>? = null

  /**
   * 39 is the exact length: 21 prefix characters, 17 for the class name and one closing
   * parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("ApplyReferralNext").append(')') }

  @OptIn(ExperimentalStdlibApi::class)
  override fun fromJson(reader: JsonReader): ApplyReferralNext {
    // message stays null only when its key is absent, and in that case bit 0 of the mask is still
    // set.
    var message: String? = null
    var minPurchaseInr: Int? = 0
    var referrerBonusOnPurchase: Int? = 0
    // message, minPurchaseInr and referrerBonusOnPurchase clear bits 0, 1 and 2; reading all three
    // gives 0xfffffff8.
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
          message = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message",
              "message", reader)
          mask = mask and (0xfffffffe).toInt()
        }
        1 -> {
          minPurchaseInr = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("minPurchaseInr",
              "min_purchase_inr", reader)
          mask = mask and (0xfffffffd).toInt()
        }
        2 -> {
          referrerBonusOnPurchase = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("referrerBonusOnPurchase", "referrer_bonus_on_purchase",
              reader)
          mask = mask and (0xfffffffb).toInt()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // The cast cannot fail here, because bit 0 is cleared only after message is assigned.
    if (mask == (0xfffffff8).toInt()) {
      // All parameters with defaults are present, arguments can be used directly.
      return ApplyReferralNext(
        message = message as String,
        minPurchaseInr = minPurchaseInr!!,
        referrerBonusOnPurchase = referrerBonusOnPurchase!!
      )
    }

    // Some parameters with defaults are absent, go through the synthetic constructor.
    val localConstructor = this.constructorRef ?:
        ApplyReferralNext::class.java.getDeclaredConstructor(String::class.java,
        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // The lookup matches the three property parameters, the mask int and the marker.
        this.constructorRef = it
        }
    // With only message present, the mask is 0xfffffffe, so minPurchaseInr becomes 99 and
    // referrerBonusOnPurchase becomes 150 despite the zeros passed. A null message likewise
    // becomes the empty string.
    return localConstructor.newInstance(
        message,
        minPurchaseInr,
        referrerBonusOnPurchase,
        mask,
        /* DefaultConstructorMarker */ null
    )
  }

  override fun toJson(writer: JsonWriter, value_: ApplyReferralNext?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All three keys are written even when they equal their defaults.
    writer.beginObject()
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("min_purchase_inr")
    intAdapter.toJson(writer, value_.minPurchaseInr)
    writer.name("referrer_bonus_on_purchase")
    intAdapter.toJson(writer, value_.referrerBonusOnPurchase)
    writer.endObject()
  }
}
