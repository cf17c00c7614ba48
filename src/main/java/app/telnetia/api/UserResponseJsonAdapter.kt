/*
 * Converts UserResponse to and from a six-key JSON object. fromJson reads the object once, matches
 * each key to an index in options, decodes it with the matching type adapter and clears a bit in
 * mask0 for each defaulted property it sees. If every defaulted key was read, it calls the primary
 * constructor. Otherwise it finds, caches and calls the Kotlin default-argument constructor with
 * the mask, so absent values get their defaults.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi generated adapter for [UserResponse].
 * Maps JSON snake_case fields (user_id, email_verified) to Kotlin camelCase properties.
 */
@Suppress("UNCHECKED_CAST", "UseExpressionBody", "unused")
class UserResponseJsonAdapter(moshi: Moshi) : JsonAdapter<UserResponse>() {
  /**
   * Each name's position is the index selectName returns, so the when branches in fromJson must
   * keep this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "ok", "user_id", "email", "tier", "balance", "email_verified")

  /**
   * This one Boolean adapter decodes and encodes both ok and email_verified.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
      Boolean::class.javaPrimitiveType, emptySet(), "ok")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(
      Long::class.javaPrimitiveType, emptySet(), "userId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
      String::class.java, emptySet(), "email")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(
      String::class.java, emptySet(), "tier")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(
      Int::class.javaPrimitiveType, emptySet(), "balance")

  /**
   * Set on first use of the default-argument path. Volatile makes the cached value visible to
   * other threads, and a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<UserResponse>? = null

  override fun toString(): String =
      "GeneratedJsonAdapter(UserResponse)"

  override fun fromJson(reader: JsonReader): UserResponse {
    reader.beginObject()
    // ok has no mask bit, so an absent ok shows up only as null after the loop.
    var ok: Boolean? = null
    var userId = 0L
    var email: String? = null
    var tier: String? = null
    var balance = 0
    var emailVerified = false
    // Each property with a default clears its bit once it has been read.
    var mask0 = -1
    while (reader.hasNext()) {
      // An unknown key gives -1 and is skipped with its value. A repeated key is decoded again,
      // and the later value wins.
      when (reader.selectName(options)) {
        0 -> ok = booleanAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("ok", "ok", reader)
        1 -> {
          userId = longAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("userId", "user_id", reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          email = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          tier = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("tier", "tier", reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          balance = intAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("balance", "balance", reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          emailVerified = booleanAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("emailVerified", "email_verified", reader)
          mask0 = mask0 and 0x20.inv()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // -1 with bits 0x2, 0x4, 0x8, 0x10 and 0x20 cleared is -63, so this holds only when all five
    // defaulted keys were read. Bit 0x1 is never cleared.
    if (mask0 == -63) {
      return UserResponse(
          ok = ok ?: throw Util.missingProperty("ok", "ok", reader),
          userId = userId,
          email = email,
          tier = tier as String,
          balance = balance,
          emailVerified = emailVerified,
      )
    }

    // Some defaulted properties are missing: let the synthetic constructor apply their defaults.
    val localConstructor: Constructor<UserResponse> = this.constructorRef
        ?: UserResponse::class.java.getDeclaredConstructor(
            Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType, String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Each set bit in the mask tells the constructor to use that parameter's default. For example,
    // if only email_verified is missing, mask0 is -31 with bit 0x20 set. The trailing null fills
    // the marker parameter.
    return localConstructor.newInstance(
        ok ?: throw Util.missingProperty("ok", "ok", reader),
        userId,
        email,
        tier,
        balance,
        emailVerified,
        mask0,
        null,
    )
  }

  /**
   * A null value throws instead of being written as JSON null. Every property is written under its
   * JSON name.
   */
  override fun toJson(writer: JsonWriter, value: UserResponse?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("ok")
    booleanAdapter.toJson(writer, value.ok)
    writer.name("user_id")
    longAdapter.toJson(writer, value.userId)
    writer.name("email")
    nullableStringAdapter.toJson(writer, value.email)
    writer.name("tier")
    stringAdapter.toJson(writer, value.tier)
    writer.name("balance")
    intAdapter.toJson(writer, value.balance)
    writer.name("email_verified")
    booleanAdapter.toJson(writer, value.emailVerified)
    writer.endObject()
  }
}
