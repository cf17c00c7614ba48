/*
 * Converts HomeUser to and from a JSON object by hand, using per-type adapters taken from the
 * Moshi instance at construction. fromJson walks the object's keys, matches each against a fixed
 * option table and stores the value in a nullable local. It builds HomeUser only after the object
 * closes, failing if any required field never appeared. toJson writes the five fields in a fixed
 * order under their JSON names.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class HomeUserJsonAdapter(moshi: Moshi) : JsonAdapter<HomeUser>() {

  /**
   * The order of names here fixes the numbers in fromJson's when branches, so adding or reordering
   * a name means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "email", "tier", "balance",
      "email_verified")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "email")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "tier")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "balance")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "emailVerified")

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("HomeUser").append(')') }

  override fun fromJson(reader: JsonReader): HomeUser {
    var id: Long? = null
    var email: String? = null
    var tier: String? = null
    var balance: Int? = null
    var emailVerified: Boolean? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for a non-null field fails at once here, while an absent key is only caught
        // after the loop by missingProperty.
        0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> email = nullableStringAdapter.fromJson(reader)
        2 -> tier = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tier", "tier",
            reader)
        3 -> balance = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("balance",
            "balance", reader)
        4 -> emailVerified = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "emailVerified", "email_verified", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, an object with id 1, tier x and balance 0 but no email_verified throws here,
    // while a missing email just leaves it null.
    return HomeUser(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        email = email,
        tier = tier ?: throw Util.missingProperty("tier", "tier", reader),
        balance = balance ?: throw Util.missingProperty("balance", "balance", reader),
        emailVerified = emailVerified ?: throw Util.missingProperty("emailVerified",
            "email_verified", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: HomeUser?) {
    // Null is rejected rather than written, so callers that need nullable output must wrap this
    // adapter.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    longAdapter.toJson(writer, value_.id)
    writer.name("email")
    nullableStringAdapter.toJson(writer, value_.email)
    writer.name("tier")
    stringAdapter.toJson(writer, value_.tier)
    writer.name("balance")
    intAdapter.toJson(writer, value_.balance)
    writer.name("email_verified")
    booleanAdapter.toJson(writer, value_.emailVerified)
    writer.endObject()
  }
}
