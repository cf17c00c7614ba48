/*
 * Converts GoogleSignInResponse to and from JSON by hand with Moshi's streaming reader and writer.
 * fromJson matches each key against a fixed option list, reads the value with one of four shared
 * value adapters, and records which of the nine fields it saw as cleared bits in an Int mask. If
 * all nine keys were present the object is built directly; otherwise a constructor that also takes
 * the mask is found by reflection once and cached. toJson writes the nine keys back in the same
 * order.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GoogleSignInResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GoogleSignInResponse>() {
    /**
     * The position of a name here is the index selectName returns, and index i owns bit 1 shl i in
     * the mask, so adding a key means appending it, adding a branch and bit, and updating the
     * all-read constant and the constructor signature.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "token",
        "user_id", "email", "name", "balance", "created", "linked", "detail")

    /**
     * One adapter per value type is shared by every field of that type; stringAdapter serves
     * token, email, name and detail even though it is labelled "token".
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "ok")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "token")

    /**
     * Boxed Long and Int types are requested so a JSON null reads as null for the nullable userId
     * and balance.
     */
    private val longAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
        emptySet(), "userId")

    private val intAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
        "balance")

    /**
     * Volatile so a constructor looked up on one thread is seen by others; if two threads race,
     * both just perform the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<GoogleSignInResponse>? = null

    override fun toString(): String = "GeneratedJsonAdapter(GoogleSignInResponse)"

    override fun fromJson(reader: JsonReader): GoogleSignInResponse {
        // These initial values reach the object only through the mask path, where any field whose
        // bit is still set is taken from the constructor's defaults instead.
        var ok = false
        var token: String? = null
        var userId: Long? = null
        var email: String? = null
        var name: String? = null
        var balance: Int? = null
        var created = false
        var linked = false
        var detail: String? = null
        // Each read field clears its bit; bits still set select the constructor defaults.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and its value keeps the reader positioned on the next
                    // key.
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for a Boolean field throws instead of falling back to
                    // a default; for nullable fields a null is kept and still clears the bit, so
                    // it overrides any default. A repeated key simply overwrites the earlier
                    // value.
                    ok = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("ok", "ok", reader)
                    mask = mask and 0x1.inv()
                }
                1 -> {
                    token = stringAdapter.fromJson(reader)
                    mask = mask and 0x2.inv()
                }
                2 -> {
                    userId = longAdapter.fromJson(reader)
                    mask = mask and 0x4.inv()
                }
                3 -> {
                    email = stringAdapter.fromJson(reader)
                    mask = mask and 0x8.inv()
                }
                4 -> {
                    name = stringAdapter.fromJson(reader)
                    mask = mask and 0x10.inv()
                }
                5 -> {
                    balance = intAdapter.fromJson(reader)
                    mask = mask and 0x20.inv()
                }
                6 -> {
                    created = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("created", "created", reader)
                    mask = mask and 0x40.inv()
                }
                7 -> {
                    linked = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("linked", "linked", reader)
                    mask = mask and 0x80.inv()
                }
                8 -> {
                    detail = stringAdapter.fromJson(reader)
                    mask = mask and 0x100.inv()
                }
            }
        }
        reader.endObject()
        // -512 is 0x1FF inverted, meaning all nine low bits are cleared: every key was read, so no
        // defaults are needed and the plain constructor is used.
        if (mask == -512) {
            return GoogleSignInResponse(
                ok = ok,
                token = token,
                userId = userId,
                email = email,
                name = name,
                balance = balance,
                created = created,
                linked = linked,
                detail = detail,
            )
        }
        // The signature is the nine field types followed by an Int mask and Moshi's marker type; a
        // wrong or missing signature makes getDeclaredConstructor throw NoSuchMethodException.
        val localConstructor: Constructor<GoogleSignInResponse> = this.constructorRef
            ?: GoogleSignInResponse::class.java.getDeclaredConstructor(
                Boolean::class.javaPrimitiveType, String::class.java, Long::class.javaObjectType,
                String::class.java, String::class.java, Int::class.javaObjectType,
                Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { this.constructorRef = it }
        // Example: if only ok and token arrived, mask is -1 and ~0x1 and ~0x2, which is -4, so
        // bits 0x4 through 0x100 stay set and the other seven fields take their defaults; the
        // final null fills the marker slot.
        return localConstructor.newInstance(
            ok,
            token,
            userId,
            email,
            name,
            balance,
            created,
            linked,
            detail,
            mask,
            null,
        )
    }

    /**
     * A null top-level value is rejected here; callers that need null must wrap the adapter with
     * nullSafe.
     */
    override fun toJson(writer: JsonWriter, value: GoogleSignInResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All nine keys are always written in the same fixed order, null values included; whether
        // a null pair appears in the output depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value.ok)
        writer.name("token")
        stringAdapter.toJson(writer, value.token)
        writer.name("user_id")
        longAdapter.toJson(writer, value.userId)
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("balance")
        intAdapter.toJson(writer, value.balance)
        writer.name("created")
        booleanAdapter.toJson(writer, value.created)
        writer.name("linked")
        booleanAdapter.toJson(writer, value.linked)
        writer.name("detail")
        stringAdapter.toJson(writer, value.detail)
        writer.endObject()
    }
}
