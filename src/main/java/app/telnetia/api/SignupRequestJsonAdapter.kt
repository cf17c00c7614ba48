/*
 * Converts SignupRequest to and from JSON. email and password have no defaults, so they never
 * clear mask bits and are checked only after the object ends. The optional name and device_id
 * clear bits 2 and 3. The mask then picks between the direct constructor and the reflected
 * synthetic one, which fills in null for any optional key not seen.
 */
package app.telnetia.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SignupRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SignupRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("email", "password", "name",
            "device_id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "email")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "name")

    @Volatile
    private var constructorRef: Constructor<SignupRequest>? = null

    /**
     * 35 is the exact length: 21 for the prefix, 13 for SignupRequest and one closing parenthesis.
     */
    override fun toString(): String = buildString(35) {
            append("GeneratedJsonAdapter(").append("SignupRequest").append(')') }

    override fun fromJson(reader: JsonReader): SignupRequest {
        // These start as null so a missing required key can be told apart from a read one.
        var email: String? = null
        var password: String? = null
        var name: String? = null
        var deviceId: String? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null here throws unexpectedNull at once, while a wholly absent key throws
                // missingProperty later.
                0 -> email = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("email", "email", reader)
                1 -> password = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password", "password", reader)
                2 -> {
                    name = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    deviceId = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 8.inv()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        // -13 keeps bits 0 and 1 set, because the required fields never clear them, and has bits 2
        // and 3 cleared. A body with only email and password leaves mask0 at -1 and goes
        // reflective.
        if (mask0 == 0b11111111_11111111_11111111_11110011.toInt()) {
            // All parameters default value are present, invoke the constructor directly
            return SignupRequest(
                email = email ?: throw Util.missingProperty("email", "email", reader),
                password = password ?: throw Util.missingProperty("password", "password", reader),
                name = name,
                deviceId = deviceId
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                SignupRequest::class.java.getDeclaredConstructor(kotlin.String::class.java,
                    kotlin.String::class.java, kotlin.String::class.java, kotlin.String::class.java,
                    kotlin.Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // email and password are checked before the call, so a missing one throws even on this
            // path. Bits 0 and 1 are ignored because those parameters have no defaults.
            return localConstructor.newInstance(
                email ?: throw Util.missingProperty("email", "email", reader),
                password ?: throw Util.missingProperty("password", "password", reader),
                name,
                deviceId,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, `value`: SignupRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to " +
                    "write nullable values.")
        }
        writer.beginObject()
        // Every key is written, and the optional ones are written even when null.
        writer.name("email")
        this.stringAdapter.toJson(writer, value.email)
        writer.name("password")
        this.stringAdapter.toJson(writer, value.password)
        writer.name("name")
        this.nullableStringAdapter.toJson(writer, value.name)
        writer.name("device_id")
        this.nullableStringAdapter.toJson(writer, value.deviceId)
        writer.endObject()
    }
}
