/*
 * Converts PlayVerifyResponse to and from JSON, reading keys in any order and skipping unknown
 * ones. Only ok must appear and be non-null; the nullable fields accept explicit nulls, while
 * already_credited and should_acknowledge reject null but may be left out. A bit mask tracks which
 * defaulted keys were read and picks either the direct constructor or a reflectively found one
 * that fills in the declared defaults. toJson writes all seven keys in a fixed order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PlayVerifyResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PlayVerifyResponse>() {
  /**
   * Indexes 0 to 6 returned by selectName match the when branches in fromJson, so this order must
   * not change.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ok", "credits_added", "balance",
      "tier", "already_credited", "should_acknowledge", "detail")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "ok")

  /**
   * Shared by credits_added and balance; the boxed Integer type is requested because both
   * properties are nullable.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "creditsAdded")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "tier")

  @Volatile
  private var constructorRef: Constructor<PlayVerifyResponse>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("PlayVerifyResponse").append(')') }

  override fun fromJson(reader: JsonReader): PlayVerifyResponse {
    var ok: Boolean? = null
    var creditsAdded: Int? = null
    var balance: Int? = null
    var tier: String? = null
    // These false starting values are placeholders: when the key is missing its mask bit stays set
    // and the constructor uses the declared default instead, so shouldAcknowledge still ends up
    // true.
    var alreadyCredited: Boolean? = false
    var shouldAcknowledge: Boolean? = false
    var detail: String? = null
    // Bits 1 to 6 stand for the six defaulted parameters and reading a key clears its bit, e.g.
    // balance clears bit 2 with 0xfffffffb.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
        }
        1 -> {
          // This branch is "key present but maybe null" — nullable value is expected.
          creditsAdded = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // This branch is "key present but maybe null" — nullable value is expected.
          balance = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // This branch is "key present but maybe null" — nullable value is expected.
          tier = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          alreadyCredited = booleanAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("alreadyCredited", "already_credited", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          shouldAcknowledge = booleanAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("shouldAcknowledge", "should_acknowledge", reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          // This branch is "key present but maybe null" — nullable value is expected.
          detail = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff81 has bits 1 to 6 clear, so this path runs only when all six defaulted keys were
    // read and the non-null assertions below cannot fail.
    if (mask0 == 0xffffff81.toInt()) {
      return PlayVerifyResponse(
        ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
        creditsAdded = creditsAdded,
        balance = balance,
        tier = tier,
        alreadyCredited = alreadyCredited!!,
        shouldAcknowledge = shouldAcknowledge!!,
        detail = detail
      )
    } else {
      // For {"ok":true,"balance":5} the mask ends as 0xfffffffb, so this constructor runs with
      // creditsAdded, tier and detail defaulting to null, alreadyCredited to false and
      // shouldAcknowledge to true.
      val localConstructor = this.constructorRef ?:
          PlayVerifyResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Int::class.javaObjectType, Int::class.javaObjectType, String::class.java,
          Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          ok ?: throw Util.missingProperty("ok", "ok", reader),
          creditsAdded,
          balance,
          tier,
          alreadyCredited,
          shouldAcknowledge,
          detail,
          mask0,
          null
      )
    }
  }

  /**
   * Null fields go to the nullable adapters, so they are written as null or dropped depending on
   * the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: PlayVerifyResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value_.ok)
    writer.name("credits_added")
    nullableIntAdapter.toJson(writer, value_.creditsAdded)
    writer.name("balance")
    nullableIntAdapter.toJson(writer, value_.balance)
    writer.name("tier")
    nullableStringAdapter.toJson(writer, value_.tier)
    writer.name("already_credited")
    booleanAdapter.toJson(writer, value_.alreadyCredited)
    writer.name("should_acknowledge")
    booleanAdapter.toJson(writer, value_.shouldAcknowledge)
    writer.name("detail")
    nullableStringAdapter.toJson(writer, value_.detail)
    writer.endObject()
  }
}
